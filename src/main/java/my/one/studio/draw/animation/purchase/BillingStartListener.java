/*
 * Reacts to the result of connecting the activity's billing client. On response code 0 it does two
 * things: it queries "animation_studio_remove_ads_subscription" as a "subs" product to show its
 * price, and it asks billingClient.d for "subs" purchases so the stored remove-ads flag matches
 * what is owned. It writes straight into InAppBillingActivity's package-private fields
 * (billingClient, prefs, buttons, layouts, adsRemoved), so the activity must assign its views
 * before starting the connection. Every preference, AdPolicy and view change is posted through
 * runOnUiThread, and the preference and AdPolicy are always updated together.
 */
package my.one.studio.draw.animation.purchase;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.premium.AdPolicy;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;

import h1.d_2;

import java.util.ArrayList;
import java.util.List;

import my.one.studio.draw.animation.R;

// Once billing is connected, loads the subscription price and checks existing purchases.
class BillingStartListener implements d_2 {
    /**
     * Activity whose prefs, views and billing client this listener reads and changes for as long
     * as the listener is held.
     */
    final InAppBillingActivity activity;

    BillingStartListener(InAppBillingActivity activity) {
        this.activity = activity;
    }

    /**
     * Any code other than 0 from b() skips both the price query and the ownership check, so the
     * screen keeps its layout text and the stored flag is not changed.
     */
    @Override
    public void a(e_2 billingResult) {
        // Continue only on response code 0 (ok)
        if (billingResult.b() == 0) {
            f_2.a_2 skuDetailsParamsBuilder = f_2.c();
            List<String> skuList = new ArrayList<>();
            skuList.add("animation_studio_remove_ads_subscription");
            // Execute the query for subscription type products
            skuDetailsParamsBuilder.b(skuList).c("subs");

            // The price result goes to onSkuDetails. The ownership request below is sent without
            // waiting for this one, which is why onSkuDetails checks adsRemoved before it writes
            // offer text.
            activity.billingClient.e(
                    skuDetailsParamsBuilder.a(),
                    (result, skuDetailsList) ->
                            onSkuDetails(result, skuDetailsList));


            activity.billingClient.d("subs",
                    new h1.f_2() {
                        @Override
                        public void a(e_2 billingResult, List<Purchase> list) {
                            // A non-empty list marks ads removed only if some purchase's d()
                            // contains the subscription id. A list holding only other products
                            // changes nothing, and the flag is not cleared in that case.
                            if (!list.isEmpty()) {
                                for (Purchase purchase: list)
                                {
                                    if (purchase.d().contains("animation_studio_remove_ads_subscription"))
                                    {
                                        // Matches the owned state set by
                                        // InAppBillingActivity.handlePurchase and its code 7
                                        // branch: hide the price and offer layouts, disable the
                                        // buy button, and set adsRemoved so a later price result
                                        // cannot bring the offer text back.
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                activity.prefs.edit().putBoolean(activity.getResources().getString(R.string.pref_remove_ads_key), true).apply();
                                                AdPolicy.setAdsRemoved(true);
                                                activity.buyButton.setText(activity.getResources().getString(R.string.pref_ad_removal_purchased));
                                                activity.buyButton.setEnabled(false);
                                                activity.priceText.setVisibility(View.GONE);
                                                activity.monthText.setVisibility(View.GONE);
                                                activity.buyFourLayout.setVisibility(View.GONE);
                                                activity.firstLayout.setVisibility(View.GONE);
                                                activity.secondBuyButton.setText(activity.getResources().getString(R.string.billing_title));

                                                activity.adsRemoved = true;
                                            }
                                        });
                                    }

                                }
                            }
                            else {
                                // An empty list stores false and turns ads back on through
                                // AdPolicy at every connection where no purchase is returned. The
                                // views keep their layout state.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {

                                            Log.d("Query", "doen't contain Item empty : " + list.isEmpty());
                                            activity.prefs.edit().putBoolean(activity.getResources().getString(R.string.pref_remove_ads_key), false).apply();
                                            AdPolicy.setAdsRemoved(false);
                                    }
                                });
                            }

                        }
                    }
            );
        }
    }

    /**
     * Only shows a short toast; nothing here retries the connection, so the screen stays without
     * price or ownership data.
     */
    @Override
    public void b() {
        Toast.makeText(activity, activity.getResources().getString(R.string.billing_connection_failure), Toast.LENGTH_SHORT).show();
    }



    /**
     * Uses only the first entry: its a() string becomes the price label and is also put into the
     * buy text. For example, if a() gives "2.00", the button ends with "for only 2.00/month". A
     * null or empty list leaves both texts as they are, and billingResult is not read.
     */
    private void onSkuDetails(e_2 billingResult, List list) {

        if (list != null && !list.isEmpty()) {
        // Show the subscription price unless ads are already removed
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!activity.adsRemoved)
                {
                    activity.priceText.setText(((SkuDetails)list.get(0)).a());
                    activity.buyButton.setText("Subscribe to Animation Studio Premium for an Ad Free experience for only " +  ((SkuDetails)list.get(0)).a() + "/month");
                }
            }
        });

        }
    }
}
