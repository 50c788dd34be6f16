/*
 * Checks the three exits of rewardActivity opened for position 1. Watch, once the rewarded ad has
 * loaded, starts DrawActivity as a reopened project. Upgrade starts InAppBillingActivity and Close
 * starts MainActivity, and both of these also finish the screen.
 */
package my.one.studio.draw.animation.purchase;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.activity.DrawActivity;
import my.one.studio.draw.animation.activity.MainActivity;

import static my.one.studio.draw.animation.activity.DrawScreenKit.forgetApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RewardActivityTest {

    @After
    public void tearDown() {
        forgetApp();
    }

    static rewardActivity reward() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), rewardActivity.class).putExtra("position", 1);
        return Robolectric.buildActivity(rewardActivity.class, intent).setup().get();
    }

    /** Watch, once the ad loaded, earns the reward and opens the flipbook; Upgrade and Close. */
    @Test
    public void watchOpensTheFlipbookUpgradeAndCloseLeave() throws Exception {
        // As MainActivityTest checks, setting up a MainActivity makes it
        // MainActivity.currentActivity while the reward screen runs.
        Robolectric.buildActivity(MainActivity.class).setup();
        rewardActivity activity = reward();
        TextView watch = activity.findViewById(R.id.watch);
        // The rewarded ad loaded: Watch turns from grey to the accent and the progress goes.
        assertEquals(activity.getColor(R.color.colorAccent), watch.getCurrentTextColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
        watch.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), next.getComponent().getClassName());
        // Unlike the blank drawing in MainActivityTest, this intent carries the position and
        // fromProject true, with the same resolution 1.
        assertEquals(1, next.getIntExtra("position", -1));
        assertTrue(next.getBooleanExtra("fromProject", false));
        assertEquals(1, next.getIntExtra("resolution", 0));

        // getNextStartedActivity already removed the Watch intent, so the same screen can be
        // reused and the next intent read is the billing one.
        activity.findViewById(R.id.upgrade).performClick();
        assertEquals(InAppBillingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A fresh screen is built for Close because the first one is already finishing.
        rewardActivity closing = reward();
        closing.findViewById(R.id.closeButton).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(closing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(closing.isFinishing());
    }
}
