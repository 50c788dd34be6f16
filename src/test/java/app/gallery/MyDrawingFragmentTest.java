/*
 * Robolectric tests for the My Drawings page. A drawing saved in DrawActivity appears as a card
 * and a tap reopens it, a removed page ignores a late ad, and the card menu's Delete rewrites the
 * list stored in the "myfirst" preferences. Projects are either saved through the real draw screen
 * or seeded straight into the preferences and the Draw directory in the same layout. The page is
 * reached by pressing the My Drawings button in a fresh MainActivity. Its static recycler and
 * drawings list are read directly, while MainActivity.currentActivity gives the activity that
 * records started intents.
 */
package app.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dalnono.drawingview.BitmapStore;
import com.dalnono.drawingview.DrawingView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.activity.DrawActivity;
import my.one.studio.draw.animation.activity.MainActivity;

import static my.one.studio.draw.animation.activity.DrawScreenKit.waitFor;
import static my.one.studio.draw.animation.activity.DrawScreenKit.forgetApp;
import static app.gallery.FlipbookFragmentTest.interstitial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyDrawingFragmentTest {

    @After
    public void tearDown() {
        forgetApp();
    }

    /** Writes the saved list as SaveProjectTask does: names, numbers 1.., count, thumbnails "my"+number. */
    static void seed(Context context, String... names) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myfirst", 0).edit();
        for (int i = 0; i < names.length; i++) {
            Bitmap thumbnail = Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888);
            // Each thumbnail gets a different red channel, 0, 40, 80 and so on, so the pictures
            // differ.
            thumbnail.eraseColor(Color.rgb(40 * i, 100, 200));
            // Thumbnail names follow the 1-based numbers, so the entry at index 0 gets my1.
            new BitmapStore(context).setFileName("my" + (i + 1)).setDirectory("Draw").save(thumbnail);
            editor.putString("namee" + i, names[i]).putString("numberr" + i, "" + (i + 1));
        }
        // For example, seed with "Alpha" and "Beta" writes namee0 Alpha with numberr0 "1", namee1
        // Beta with numberr1 "2", and sizee and number 2.
        editor.putInt("sizee", names.length).putInt("number", names.length).commit();
    }

    /** Starts the gallery on the My Drawings page and waits for the cards and the interstitial. */
    static MyDrawingFragment drawingsPage(int cards) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_my_drawings).performClick();
        MyDrawingFragment page = null;
        // The last MyDrawingFragment among the activity's fragments is kept.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyDrawingFragment) page = (MyDrawingFragment) f;
        }
        final MyDrawingFragment fragment = page;
        // Waiting for the ad as well means a later card tap takes the interstitial path, and the
        // assert below catches a wrong card count, since the wait's result is ignored.
        waitFor(5000, () -> MyDrawingFragment.drawingRecycler.getChildCount() == cards
                && interstitial(fragment) != null);
        assertEquals(cards, MyDrawingFragment.drawingRecycler.getChildCount());
        return fragment;
    }

    static View card(int position) {
        // Only cards the recycler has laid out have a view holder, and any other position gives
        // null here.
        return MyDrawingFragment.drawingRecycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static String title(int position) {
        return ((TextView) card(position).findViewById(R.id.card_view_image_title)).getText().toString();
    }

    static View openMenu(int position) {
        card(position).findViewById(R.id.setting).performClick();
        // The popup is the newest one the application shadow knows of, and it must be showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** A drawing saved in DrawActivity is listed with its thumbnail and a tap reopens it. */
    @Test
    public void aSavedDrawingIsListedAndReopens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_new_drawing).performClick();
        ActivityController<DrawActivity> first =
                Robolectric.buildActivity(DrawActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        DrawActivity draw = first.get();
        // Runs the work the new activity posted to the main looper before drawing starts.
        shadowOf(Looper.getMainLooper()).idle();
        DrawingView canvas = (DrawingView) ((FrameLayout) draw.findViewById(R.id.drawing_container)).getChildAt(0);
        draw.findViewById(R.id.button_red).performClick();
        // Canvas coordinates 100 to 380 at y 240 are multiplied by the scale factor to get touch
        // positions, so the red stroke crosses the canvas centre (240, 240) and misses (240, 100).
        float s = canvas.getScaleFactor();
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100 * s, 240 * s, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 240 * s, 240 * s, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 380 * s, 240 * s, 0));
        draw.findViewById(R.id.button_save).performClick();
        // The save button opens a naming dialog, whose EditText gets the title, and its positive
        // button starts the save.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Sunset");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(10000, () -> "successful saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("successful saved", ShadowToast.getTextOfLatestToast());
        first.pause().stop().destroy();

        MyDrawingFragment fragment = drawingsPage(1);
        assertEquals("Sunset", title(0));
        assertNotNull(((ImageView) card(0).findViewById(R.id.thumbnail)).getDrawable());

        card(0).performClick();
        // With ads on, the loaded interstitial is shown first and its dismissal opens the project.
        assertNull(interstitial(fragment));
        Intent next = shadowOf(MainActivity.currentActivity).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("boolean", false));
        // project_Number 1 is the first saved project's id, and position 1 is its 1-based card
        // position.
        assertEquals(1, next.getIntExtra("project_Number", -1));
        assertEquals(1, next.getIntExtra("position", -1));

        ActivityController<DrawActivity> second = Robolectric.buildActivity(DrawActivity.class, next).setup();
        final DrawingView reopened =
                (DrawingView) ((FrameLayout) second.get().findViewById(R.id.drawing_container)).getChildAt(0);
        // Pixel (240, 240) lies on the stroke and must be red after the load, while (240, 100)
        // lies off it and stays transparent.
        waitFor(10000, () -> reopened.getLayerBitmapAt(0) != null
                && reopened.getLayerBitmapAt(0).getPixel(240, 240) == Color.RED);
        assertEquals(1, reopened.getFrameSize());
        assertEquals(Color.RED, reopened.getLayerBitmapAt(0).getPixel(240, 240));
        assertEquals(0, reopened.getLayerBitmapAt(0).getPixel(240, 100));
        second.pause().stop().destroy();
    }

    /** An interstitial dismissed after the page was detached only lets go of the ad. */
    @Test
    public void anAdDismissedAfterThePageIsDetachedOpensNothing() throws Exception {
        MyDrawingFragment fragment = drawingsPage(0);
        // Cast to g3.a_2 so that e can be called on it after the page has been removed with
        // commitNow.
        g3.a_2 ad = (g3.a_2) interstitial(fragment);
        fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
        ad.e(MainActivity.currentActivity);
        assertNull(interstitial(fragment));
        // The field must be null afterwards and no activity may have been started.
        assertNull(shadowOf(MainActivity.currentActivity).getNextStartedActivity());
    }

    /** The menu greys three rows; Delete removes the card and rewrites the saved list. */
    @Test
    public void deleteRemovesTheProjectAndRewritesTheList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        seed(context, "Alpha", "Beta", "Gamma");
        drawingsPage(3);

        View menu = openMenu(1);
        // Menu rows 1 to 3 must be disabled with Light_gray text, and row 4 is Delete, clicked
        // below for card 1, Beta.
        int grey = context.getColor(R.color.Light_gray);
        int[][] rows = {{R.id.line1, R.id.textView1}, {R.id.line2, R.id.textView2}, {R.id.line3, R.id.textView3}};
        for (int[] row : rows) {
            assertFalse(menu.findViewById(row[0]).isEnabled());
            assertEquals(grey, ((TextView) menu.findViewById(row[1])).getCurrentTextColor());
        }
        menu.findViewById(R.id.line4).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Deleting Beta at index 1 leaves Alpha and Gamma.
        waitFor(3000, () -> MyDrawingFragment.drawingRecycler.getChildCount() == 2);
        assertEquals("Alpha", title(0));
        assertEquals("Gamma", title(1));

        SharedPreferences prefs = context.getSharedPreferences("myfirst", 0);
        assertEquals(2, prefs.getInt("sizee", -1));
        assertEquals("Alpha", prefs.getString("namee0", null));
        assertEquals("1", prefs.getString("numberr0", null));
        assertEquals("Gamma", prefs.getString("namee1", null));
        // Entries are re-indexed from 0 but keep their own numbers, so Gamma moves to index 1 with
        // numberr "3", not "2".
        assertEquals("3", prefs.getString("numberr1", null));

        // The next start lists what was written.
        drawingsPage(2);
        assertEquals("Alpha", title(0));
        assertEquals("Gamma", title(1));
    }

    /** A Delete whose card position is no longer in the list removes nothing and keeps the saved list. */
    @Test
    public void deletingOutOfRangeKeepsTheList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        seed(context, "Alpha", "Beta");
        drawingsPage(2);
        // The menu for card 1 is opened and kept while card 0 is deleted through a new menu, which
        // leaves one entry.
        View staleMenu = openMenu(1);
        openMenu(0).findViewById(R.id.line4).performClick();
        assertEquals(1, MyDrawingFragment.drawings.size());

        // The kept menu still points at position 1, which no longer exists, so nothing is removed
        // and the preferences hold only Beta at index 0 with its number "2".
        staleMenu.findViewById(R.id.line4).performClick();
        assertEquals(1, MyDrawingFragment.drawings.size());
        assertEquals("Beta", MyDrawingFragment.drawings.get(0).getName());
        SharedPreferences prefs = context.getSharedPreferences("myfirst", 0);
        assertEquals(1, prefs.getInt("sizee", -1));
        assertEquals("Beta", prefs.getString("namee0", null));
        assertEquals("2", prefs.getString("numberr0", null));
    }
}
