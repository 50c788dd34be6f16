/*
 * Subscription screen for removing ads. It builds one billing client with purchaseListener,
 * connects it through BillingStartListener, and hands the single
 * "animation_studio_remove_ads_subscription" product to billingClient.b when either buy layout is
 * tapped. Results arrive in purchaseListener. It stores ownership in default SharedPreferences
 * under pref_remove_ads_key, mirrors it in AdPolicy, and switches the views to an owned state.
 * Fields are package-private because BillingStartListener updates the same views and adsRemoved.
 * An "inside_draw" extra makes the screen open full screen.
 */
package my.one.studio.draw.animation.purchase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.premium.AdPolicy;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.f_2;

import h1.b_2;
import h1.g_2;

import java.util.ArrayList;
import java.util.List;

import my.one.studio.draw.animation.R;

public class InAppBillingActivity extends AppCompatActivity {

    /**
     * Default shared preferences. pref_remove_ads_key holds the ownership flag, which
     * BillingStartListener also writes.
     */
    SharedPreferences prefs;
    TextView buyButton;
    TextView priceText;
    TextView monthText;
    TextView secondBuyButton;
    private ImageButton closeButton;

    /**
     * Created once in onCreate. Every product query, flow start and acknowledgement on this screen
     * goes through this instance.
     */
    com.android.billingclient.api.b_2 billingClient;

    /**
     * Set to true once ownership is seen, and only ever set to true, here or in
     * BillingStartListener. onSkuDetails checks it so a late price result cannot offer a product
     * that is already owned.
     */
    boolean adsRemoved = false;

    LinearLayout buyLayout;
    LinearLayout buyFourLayout;

    LinearLayout firstLayout;
    LinearLayout freeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing);
        // Keeps a tap outside the window from dismissing the screen, so it closes through the
        // close button or the free layout.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();

        // Stays windowed when there is no intent or the intent has no "inside_draw" extra.
        boolean hideSystemUi = false;
        if(intent != null) {
             hideSystemUi = intent.getBooleanExtra("inside_draw", false);
        }
        if(hideSystemUi) {
            enterFullScreen();
        }

        buyButton = (TextView) findViewById(R.id.buyButton);
        priceText = (TextView) findViewById(R.id.price);
        monthText = (TextView) findViewById(R.id.month);
        closeButton = (ImageButton) findViewById(R.id.closeButton);
        buyLayout = (LinearLayout) findViewById(R.id.linear_buy);
        buyFourLayout = (LinearLayout) findViewById(R.id.linear_buy_Four);
        firstLayout = (LinearLayout) findViewById(R.id.first_linear);
        freeLayout = (LinearLayout) findViewById(R.id.linear_free);

        secondBuyButton = (TextView) findViewById(R.id.buyButton2);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // purchaseListener is a field initializer, so it is already set when the builder receives
        // it here. Views and prefs are assigned above so they exist before BillingStartListener's
        // callbacks write to them.
        billingClient = com.android.billingclient.api.b_2.c(this)
                .c(purchaseListener)
                .b()
                .a();

        // Connect the billing client
        billingClient.f(new BillingStartListener(this));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Choosing the free option just closes the screen and leaves the stored flag as it is.
        freeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initListeners();
        // Queries the product again on every tap, then passes the first result in flowParams to
        // billingClient.b with this activity. If the query returns null or no products, the tap
        // does nothing, and the response code is only logged.
        buyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                f_2.a_2 skuDetailsParamsBuilder = f_2.c();
                List<String> skuList = new ArrayList<>();
                skuList.add("animation_studio_remove_ads_subscription");
                // Execute the query for subscription type products
                skuDetailsParamsBuilder.b(skuList).c("subs");

                billingClient.e(
                        skuDetailsParamsBuilder.a(),
                        (billingResult, skuDetailsList) -> {
                            if (skuDetailsList != null && !skuDetailsList.isEmpty())
                            {
                                Log.d("InAppBilling", "onSkuDetailsResponse: " + billingResult.b() + " " + "1." + skuDetailsList.toString());
                                Log.d("InAppBilling", "onSkuDetailsResponse: " + billingResult.b() + " " + "1." + ((SkuDetails) skuDetailsList.get(0)).a());
                                com.android.billingclient.api.d_2 flowParams = com.android.billingclient.api.d_2.a()
                                        .b((SkuDetails) skuDetailsList.get(0))
                                        .a();
                                // The value returned here is not checked; purchase outcomes are
                                // handled in purchaseListener.
                                billingClient.b(InAppBillingActivity.this, flowParams).b();
                            }
                        });

            }



        });
        // Same steps as the buyLayout handler. A change to the product id or the flow has to be
        // made here, in buyLayout and in BillingStartListener.
        buyFourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                f_2.a_2 skuDetailsParamsBuilder = f_2.c();
                List<String> skuList = new ArrayList<>();
                skuList.add("animation_studio_remove_ads_subscription");
                // Execute the query for subscription type products
                skuDetailsParamsBuilder.b(skuList).c("subs");

                billingClient.e(
                        skuDetailsParamsBuilder.a(),
                        (billingResult, skuDetailsList) -> {
                            if (skuDetailsList != null && !skuDetailsList.isEmpty())
                            {
                                Log.d("InAppBilling", "onSkuDetailsResponse: " + billingResult.b() + " " + "1." + skuDetailsList.toString());
                                Log.d("InAppBilling", "onSkuDetailsResponse: " + billingResult.b() + " " + "1." + ((SkuDetails) skuDetailsList.get(0)).a());
                                com.android.billingclient.api.d_2 flowParams = com.android.billingclient.api.d_2.a()
                                        .b((SkuDetails) skuDetailsList.get(0))
                                        .a();
                                billingClient.b(InAppBillingActivity.this, flowParams).b();
                            }
                        });

            }


        });
    }


    /**
     * Purchase result handler for the client built in onCreate. It branches on b(): 0 with a
     * non-null list handles each purchase, 1 clears the flag, 7 applies the owned state, and any
     * other code is only logged.
     */
    private g_2 purchaseListener =
        new g_2() {
            @Override
            public void a(com.android.billingclient.api.e_2 billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.b();
                // 0: ok
                if (responseCode == 0 && purchases != null)
                {

                    for (Purchase purchase :purchases )
                    {
                        // The owned state is applied before the acknowledgement request, so prefs
                        // and views change whatever that request returns.
                        handlePurchase(purchase);
                        // Only purchases whose e() is false are acknowledged. The request carries
                        // the purchase's b() value, and its callback does nothing.
                        if (!purchase.e())
                        {
                            // Acknowledge the purchase
                            h1.a_2 acknownledgePurchase = h1.a_2.b()
                                .b(purchase.b())
                                .a();

                            billingClient.a(acknownledgePurchase, new b_2() {
                                @Override
                                public void a(com.android.billingclient.api.e_2 billingResult) {

                                }
                            });

                        }
                    }
                    Log.d("InAppBilling","User ok" + billingResult.b());
                }
                // 1: user canceled
                else if (responseCode == 1)
                {
                    // Handle an error caused by a user cancelling the purchase flow
                    Log.d("InAppBilling","User Canceled" + billingResult.b());
                    // A cancel stores false even if an earlier purchase stored true. The views are
                    // left unchanged.
                    prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), false).apply();
                    AdPolicy.setAdsRemoved(false);
                }
                // 7: item already owned
                else if (responseCode == 7)
                {
                    // Applies the same owned state as handlePurchase, but without a product id
                    // check, because no purchase list is read on this branch.
                    prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), true).apply();
                    AdPolicy.setAdsRemoved(true);
                    buyButton.setText(getResources().getString(R.string.pref_ad_removal_purchased));
                    buyButton.setEnabled(false);
                    priceText.setVisibility(View.GONE);
                    monthText.setVisibility(View.GONE);
                    buyFourLayout.setVisibility(View.GONE);
                    firstLayout.setVisibility(View.GONE);
                    secondBuyButton.setText(getResources().getString(R.string.billing_title));

                    adsRemoved = true;

                    Log.d("InAppBilling","User already" + billingResult.b());
                }
                else
                {
                    // Handle any other error codes.
                    Log.d("InAppBilling","Other code" + billingResult.b());
                }
            }
        };


    private void initListeners() {

    }

    /**
     * Applies the owned state only when the purchase's d() contains the subscription id; any other
     * product is ignored. Keep these steps the same as BillingStartListener's and the code 7
     * branch's, so all three paths leave the same screen.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.d().contains("animation_studio_remove_ads_subscription"))
        {
            prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), true).apply();
            AdPolicy.setAdsRemoved(true);
            buyButton.setText(getResources().getString(R.string.pref_ad_removal_purchased));
            buyButton.setEnabled(false);
            priceText.setVisibility(View.GONE);
            monthText.setVisibility(View.GONE);
            buyFourLayout.setVisibility(View.GONE);
            firstLayout.setVisibility(View.GONE);
            secondBuyButton.setText(getResources().getString(R.string.billing_title));

            adsRemoved = true;

        }
    }

    /**
     * Keeps the screen on in both cases. Below API 19 it uses the fullscreen window flag, because
     * the immersive sticky flag only exists from API 19.
     */
    public void enterFullScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT < 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Hide the navigation bar and the status bar (sticky immersive mode)
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

    }
}
