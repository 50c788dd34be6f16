/*
 * Runs InAppBillingActivity against b_2, whose billing answers are posted to the main looper, so
 * each screen idles that looper after setup. The first test waits for the $1.99 price and presses
 * buy, which gets the cancelled flow result; it checks that the remove-ads preference is written
 * false and the buy controls stay live. The second test turns b_2's owned sku on and off. It
 * checks that the purchase query sets the preference, AdPolicy and the screen, and that a fresh
 * MainActivity reads the preference back into AdPolicy.
 */
package my.one.studio.draw.animation.purchase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.b_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.premium.AdPolicy;
import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.activity.MainActivity;

import static my.one.studio.draw.animation.activity.DrawScreenKit.waitFor;
import static my.one.studio.draw.animation.activity.DrawScreenKit.forgetApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingActivityTest {
    private static final String SKU = "animation_studio_remove_ads_subscription";

    @After
    public void tearDown() {
        // ownedSku is static in b_2, so without this reset an owned subscription would carry into
        // the next test.
        b_2.setOwnedForTest(null);
        forgetApp();
    }

    static InAppBillingActivity premium() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppBillingActivity.class)
                .putExtra("inside_draw", true);
        InAppBillingActivity activity = Robolectric.buildActivity(InAppBillingActivity.class, intent).setup().get();
        // idle also runs due tasks posted while it runs, so callbacks that chain further billing
        // calls complete before the screen is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String text(InAppBillingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Connects, shows the price, buys (the store answers cancelled, unpaid) and closes. */
    @Test
    public void showsThePriceAndTheUnpaidPurchase() throws Exception {
        final InAppBillingActivity activity = premium();
        // waitFor's result is ignored here; the assertEquals below is what fails if the price
        // never shows.
        waitFor(3000, () -> text(activity, R.id.price).equals("$1.99"));
        assertEquals("$1.99", text(activity, R.id.price));
        assertTrue(text(activity, R.id.buyButton).contains("$1.99"));

        activity.findViewById(R.id.linear_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String key = activity.getString(R.string.pref_remove_ads_key);
        // With a default of true, only a stored false passes: the cancel result writes the key
        // rather than leaving it unset.
        assertTrue(prefs.contains(key));
        assertFalse(prefs.getBoolean(key, true));
        assertFalse(AdPolicy.isAdFree());
        assertTrue(activity.findViewById(R.id.buyButton).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.price).getVisibility());

        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * The purchase check: an owned subscription shows the purchased state and is written to the
     * preferences that the gallery reads at start; once the store reports it unpaid, ads come back.
     */
    @Test
    public void purchaseStateFollowsTheStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String key = context.getString(R.string.pref_remove_ads_key);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Set before the screen is built, so its first purchase query already lists the
        // subscription.
        b_2.setOwnedForTest(SKU);
        InAppBillingActivity owned = premium();
        assertTrue(prefs.getBoolean(key, false));
        assertTrue(AdPolicy.isAdFree());
        assertFalse(owned.findViewById(R.id.buyButton).isEnabled());
        assertEquals(context.getString(R.string.pref_ad_removal_purchased), text(owned, R.id.buyButton));
        assertEquals(context.getString(R.string.billing_title), text(owned, R.id.buyButton2));
        for (int id : new int[]{R.id.price, R.id.month, R.id.linear_buy_Four, R.id.first_linear}) {
            assertEquals(View.GONE, owned.findViewById(id).getVisibility());
        }
        // AdPolicy is cleared by hand so the true below can only come from MainActivity reading
        // the stored preference at start.
        AdPolicy.setAdsRemoved(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AdPolicy.isAdFree());

        b_2.setOwnedForTest(null);
        InAppBillingActivity lapsed = premium();
        // With the sku cleared the purchase query is empty, which turns the stored true back to
        // false.
        assertFalse(prefs.getBoolean(key, true));
        assertFalse(AdPolicy.isAdFree());
        assertTrue(lapsed.findViewById(R.id.buyButton).isEnabled());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(AdPolicy.isAdFree());
    }
}
