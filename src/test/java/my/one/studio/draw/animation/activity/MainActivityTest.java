/*
 * Boots the app's launcher activity as Android would, by resolving the launch intent through the
 * package manager. It then checks that the activity becomes MainActivity.currentActivity, that ads
 * are back on, and that a two-page ViewPager holds a FlipbookFragment and a MyDrawingFragment. The
 * tab buttons are clicked to move the pager. The new-drawing button's intent is read from
 * Robolectric's record of started activities.
 */
package my.one.studio.draw.animation.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.gallery.FlipbookFragment;
import app.gallery.MyDrawingFragment;
import app.premium.AdPolicy;
import my.one.studio.draw.animation.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        DrawScreenKit.forgetApp();
    }

    /** The launcher shows both pages, switches them and opens a blank drawing. */
    @Test
    public void launcherShowsTheGalleryAndOpensABlankDrawing() throws Exception {
        // A state left over from elsewhere must not survive the start: nothing was purchased.
        AdPolicy.setAdsRemoved(true);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives create, start, resume and visible, so the layout and fragments exist before
        // the checks.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        assertSame(activity, MainActivity.currentActivity);
        assertFalse(AdPolicy.isAdFree());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0) instanceof FlipbookFragment);
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(1) instanceof MyDrawingFragment);

        // Clicking My Drawings first means the Flipbooks click must really move the pager back to
        // 0.
        activity.findViewById(R.id.button_my_drawings).performClick();
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.button_flipbooks).performClick();
        assertEquals(0, pager.getCurrentItem());

        activity.findViewById(R.id.button_new_drawing).performClick();
        // Robolectric records the intent instead of starting DrawActivity, so nothing of the draw
        // screen runs here.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("resolution", 0));
        // A blank drawing has none of the extras a reopened project gets, such as fromProject in
        // RewardActivityTest.
        assertFalse(next.hasExtra("fromProject"));
        assertFalse(next.hasExtra("boolean"));
    }
}
