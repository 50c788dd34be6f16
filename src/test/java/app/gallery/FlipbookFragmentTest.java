/*
 * Robolectric tests for MainActivity's flipbook page: the list filled from an asset, the warning
 * shown for a picture that can't load, and a card tap. The tap first shows a loaded interstitial
 * when ads are on, then starts DrawActivity with the flipbook's extras. The private interstitialAd
 * field is read by reflection to see whether an ad is loaded or was used up. Taps are sent as
 * touch events to the list, and the static helpers here are reused by MyDrawingFragmentTest.
 */
package app.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnono.drawingview.DrawingView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.model.GalleryItem;
import app.premium.AdPolicy;
import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.activity.DrawActivity;
import my.one.studio.draw.animation.activity.MainActivity;

import static my.one.studio.draw.animation.activity.DrawScreenKit.waitFor;
import static my.one.studio.draw.animation.activity.DrawScreenKit.forgetApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlipbookFragmentTest {
    /**
     * The centre pixel that the warning drawable gives, checked against rendered thumbnails.
     */
    private static final int WARNING = 0xFFFF5722;

    @After
    public void tearDown() {
        forgetApp();
    }

    /** The fragment's loaded interstitial, null when none is loaded or it was used up. */
    static Object interstitial(Fragment fragment) {
        try {
            // getDeclaredField looks only at the fragment's own class, so the field must be
            // declared there and not inherited. Any reflection failure becomes an AssertionError
            // that fails the test.
            Field field = fragment.getClass().getDeclaredField("interstitialAd");
            field.setAccessible(true);
            return field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int centrePixel(View view) {
        // The view must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    static void tap(RecyclerView list, View child) {
        // Down and up events at the child's centre, in the list's coordinates and 50 ms apart, go
        // to the list itself rather than to the child.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private FlipbookFragment flipbooks(MainActivity activity) {
        // Returns the first FlipbookFragment among the activity's fragments and fails with an
        // AssertionError when there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FlipbookFragment) return (FlipbookFragment) f;
        }
        throw new AssertionError("no FlipbookFragment");
    }

    /** The entries of flipbook_main.json with their titles, subtitles and pictures. */
    @Test
    public void listsTheFlipbooksOfTheAsset() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = flipbooks(activity).rootView.findViewById(R.id.recycler_view);
        // The wait's result is not asserted; if the two cards and their thumbnails never arrive,
        // the assertions below fail instead.
        waitFor(10000, () -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() != null
                && ((ImageView) list.getChildAt(1).findViewById(R.id.thumbnail)).getDrawable() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        String[] titles = {"Rolling ball", "Falling block"};
        String[] subtitles = {"2024-01-01", "2024-01-02"};
        for (int i = 0; i < 2; i++) {
            View card = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) card.findViewById(R.id.card_view_image_title)).getText().toString());
            assertEquals(subtitles[i], ((TextView) card.findViewById(R.id.card_view_sub_title)).getText().toString());
            ImageView image = card.findViewById(R.id.thumbnail);
            assertNotNull(image.getDrawable());
            // A thumbnail centre that differs from the warning colour shows that the page picture
            // itself was loaded.
            assertNotEquals(WARNING, centrePixel(image));
        }
    }

    /** A picture that can't be loaded shows the warning drawable. */
    @Test
    public void aMissingPictureShowsTheWarning() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<GalleryItem> items = new ArrayList<>();
        GalleryItem item = new GalleryItem();
        item.setName("Gone");
        // A file URL into the assets that names no file, so loading it fails.
        item.setLargeUrl("file:///android_asset/no_such_page.png");
        items.add(item);
        // The adapter is driven directly, outside any RecyclerView: create the holder, measure it
        // to 300 wide and at most 400 tall, lay it out, then bind.
        GalleryAdapter adapter = new GalleryAdapter(activity, items);
        FrameLayout parent = new FrameLayout(activity);
        GalleryAdapter.GalleryViewHolder holder = adapter.createViewHolder(parent, 0);
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        // Layout gives the thumbnail a size, which centrePixel needs.
        holder.itemView.layout(0, 0, 300, holder.itemView.getMeasuredHeight());
        adapter.bindViewHolder(holder, 0);
        final ImageView image = holder.itemView.findViewById(R.id.thumbnail);
        waitFor(10000, () -> image.getDrawable() != null);
        assertEquals(WARNING, centrePixel(image));
    }

    /** With ads on, a tap shows the loaded interstitial and its dismissal opens the pages. */
    @Test
    public void aTapShowsTheInterstitialThenOpensTheFlipbook() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FlipbookFragment fragment = flipbooks(activity);
        final RecyclerView list = fragment.rootView.findViewById(R.id.recycler_view);
        // The assert that follows confirms an ad was loaded before the tap.
        waitFor(5000, () -> list.getChildCount() == 2 && interstitial(fragment) != null);
        assertNotNull(interstitial(fragment));

        // Card 1 is the second flipbook.
        tap(list, list.getChildAt(1));
        // Shown and dismissed: the ad is used up and the screen was opened by its callback.
        assertNull(interstitial(fragment));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), next.getComponent().getClassName());
        // The extras position 1, fromProject true and resolution 1 are what the draw screen uses
        // to load this flipbook.
        assertEquals(1, next.getIntExtra("position", -1));
        assertTrue(next.getBooleanExtra("fromProject", false));
        assertEquals(1, next.getIntExtra("resolution", 0));

        // The recorded intent is replayed into a real DrawActivity to check what it loads.
        ActivityController<DrawActivity> controller = Robolectric.buildActivity(DrawActivity.class, next).setup();
        final DrawActivity draw = controller.get();
        final DrawingView view = (DrawingView) ((FrameLayout) draw.findViewById(R.id.drawing_container)).getChildAt(0);
        // getDrawCount reaching 3 is taken as all three pages having loaded.
        waitFor(15000, () -> view.getDrawCount() == 3);
        assertEquals(3, view.getFrameSize());
        assertEquals(3, DrawActivity.frameList.getAdapter().getItemCount());
        // The last page is selected and its picture is the frame's layer.
        assertEquals(2, view.getCurrentFrame());
        Bitmap page = BitmapFactory.decodeStream(draw.getAssets().open("flipbook2_page3.png"));
        Bitmap layer = view.getLayerBitmapAt(0);
        // Every 8th pixel in both directions over the 480 by 480 canvas, 60 × 60 = 3600 samples,
        // must equal the asset picture flipbook2_page3.png, with no tolerance.
        int differing = 0;
        for (int y = 0; y < 480; y += 8) {
            for (int x = 0; x < 480; x += 8) {
                if (layer.getPixel(x, y) != page.getPixel(x, y)) differing++;
            }
        }
        assertEquals(0, differing);
        controller.pause().stop().destroy();
    }

    /** An interstitial dismissed after the page was detached only lets go of the ad. */
    @Test
    public void anAdDismissedAfterThePageIsDetachedOpensNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FlipbookFragment fragment = flipbooks(activity);
        waitFor(5000, () -> interstitial(fragment) != null);
        // The interstitial is read and cast to g3.a_2 before the fragment is removed.
        g3.a_2 ad = (g3.a_2) interstitial(fragment);
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // e is called with the activity after the removal, and afterwards the field must be null
        // and no activity may have been started.
        ad.e(activity);
        assertNull(interstitial(fragment));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A flipbook without its page list loads no page, and its loading dialog still closes. */
    @Test
    public void aFlipbookWithoutItsPagesClosesTheLoadingDialog() {
        // Position 5 lies past the two listed flipbooks.
        Intent open = new Intent().putExtra("fromProject", true).putExtra("position", 5).putExtra("resolution", 1);
        Robolectric.buildActivity(DrawActivity.class, open).setup();
        // Only the dialog closing is checked, within 5 seconds.
        assertTrue(waitFor(5000, () -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** A saved purchase turns ads off: no interstitial is loaded and a tap opens the flipbook at once. */
    @Test
    public void adsFreeSkipsTheInterstitial() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The purchase preference is committed before MainActivity is built, and AdPolicy.isAdFree
        // then confirms it was picked up.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_remove_ads_key), true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AdPolicy.isAdFree());
        FlipbookFragment fragment = flipbooks(activity);
        final RecyclerView list = fragment.rootView.findViewById(R.id.recycler_view);
        waitFor(5000, () -> list.getChildCount() == 2);
        // No interstitial is loaded even though the cards have appeared, so the tap's intent is
        // recorded at once with card 0's position.
        assertNull(interstitial(fragment));
        tap(list, list.getChildAt(0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("position", -1));
    }
}
