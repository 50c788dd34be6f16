/*
 * Gate screen that offers either the premium subscription or an ad before opening a drawing
 * project. onCreate asks n3.c_2.b for an ad and greys the watch text; the load callback stores the
 * ad in rewardedAd and turns the text to the accent color. A tap on the watch text shows the ad.
 * When its reward callback runs, it attaches a content callback whose dismissal opens DrawActivity
 * with the "position" extra received here. The upgrade text moves to InAppBillingActivity and the
 * close button moves to MainActivity, and both finish this screen.
 */
package my.one.studio.draw.animation.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.activity.DrawActivity;
import my.one.studio.draw.animation.activity.MainActivity;

import n3.b_2;

import v2.k_2;
import v2.l_2;
import v2.o_2;

public class rewardActivity extends AppCompatActivity {
    /**
     * Project index read from the "position" extra, 0 if the extra is absent, and passed on to
     * DrawActivity after the reward.
     */
    int position;

    private TextView upgradeText;
    private TextView watchText;
    ProgressBar progressBar;

    /**
     * Null until the load callback delivers an instance. It is set back to null on load failure,
     * on a failed show, and on dismissal, so later taps on the watch text only log.
     */
    private n3.c_2 rewardedAd;

    private ImageButton closeButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unlock_reward_ads);
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();

        // Without an intent, onCreate returns here, so no ad is requested, no views are looked up
        // and no listeners are attached.
        if(intent != null) {
            position = intent.getIntExtra("position", 0);
        }
        else return;

        v2.e_2 adRequest = new v2.e_2.a_2().c();

        String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

        // On failure rewardedAd stays null and the watch text stays grey, so taps only log. On
        // success the watch text turns to the accent color and the progress bar is hidden.
        n3.c_2.b(this, AD_UNIT_ID,
                adRequest, new n3.d_2() {
                    @Override
                    public void a(l_2 loadAdError) {
                        // Handle the error.
                        Log.d("reward Ads", loadAdError.toString());
                        rewardedAd = null;
                    }

                    @Override
                    public void b(n3.c_2 reward) {
                        rewardedAd = reward;
                        watchText.setTextColor(androidx.core.content.ContextCompat.getColor(rewardActivity.this, R.color.colorAccent));
                        progressBar.setVisibility(View.INVISIBLE);
                        Log.d("reward Ads", "Ad was loaded.");
                        // Ad successfully loaded.
                    }
                });

        // Attaches logging-only callbacks, and only if an ad is already held at this point. A
        // dismissal or failed show clears rewardedAd but opens nothing.
        if (rewardedAd != null) {

            rewardedAd.c(new k_2() {
                @Override
                public void b() {
                    // Called when fullscreen content is dismissed.
                    Log.d("reward Ads", "Ad dismissed fullscreen content.");
                    rewardedAd = null;
                }

                @Override
                public void c(v2.a_2 adError) {
                    // Called when fullscreen content failed to show.
                    Log.d("reward Ads", "Ad failed to show fullscreen content.");
                    rewardedAd = null;
                }

                @Override
                public void e() {
                    // Called when fullscreen content is shown.
                    Log.d("reward Ads", "Ad showed fullscreen content.");
                }

                @Override
                public void d() {
                    // Called when an impression is recorded for an ad.
                    Log.d("reward Ads", "Ad recorded an impression.");
                }

                @Override
                public void a() {
                    // Called when ad is clicked.
                    Log.d("reward Ads", "Ad was clicked.");
                }
            });

        }

        closeButton = (ImageButton) findViewById(R.id.closeButton);
        upgradeText = (TextView) findViewById(R.id.upgrade);
        watchText = (TextView) findViewById(R.id.watch);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Grey marks the watch option as not ready until the load callback recolors it.
        watchText.setTextColor(androidx.core.content.ContextCompat.getColor(rewardActivity.this, R.color.colorAccentGray));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close this screen and go back to MainActivity
                Intent intent = new Intent(rewardActivity.this, MainActivity.class);
                // Starts a fresh MainActivity instead of relying on the back stack.
                startActivity(intent);
                finish();
            }
        });

        upgradeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the subscription screen without the "inside_draw" extra, so that screen
                // opens windowed.
                Intent intent = new Intent(rewardActivity.this, InAppBillingActivity.class);
                startActivity(intent);
                finish();
            }
        });

        watchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the ad has loaded, or after it was cleared, only logs.
                if (rewardedAd != null) {
                    rewardedAd.d(rewardActivity.this, new o_2() {
                        @Override
                        public void a(b_2 reward) {
                            Log.d("reward Ads", "The user earned the reward.");
                            // The reward's b() and a() values are read and their results
                            // discarded.
                            reward.b();
                            reward.a();


                            // DrawActivity is opened only from the dismissal callback attached
                            // here, which is registered after the reward callback has run.
                            if (rewardedAd != null) {

                                rewardedAd.c(new k_2() {
                                    @Override
                                    public void b() {
                                        // Called when fullscreen content is dismissed.
                                        Log.d("reward Ads", "Ad dismissed fullscreen content.");
                                        rewardedAd = null;

                                        // The intent is built from the static
                                        // MainActivity.currentActivity rather than this activity,
                                        // and this screen is not finished afterwards. fromProject
                                        // is always true and resolution is always 1.
                                        Intent intent = new Intent(MainActivity.currentActivity, DrawActivity.class);
                                        intent.putExtra("position", position);
                                        intent.putExtra("fromProject", true);
                                        intent.putExtra("resolution", 1);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void c(v2.a_2 adError) {
                                        // Called when fullscreen content failed to show.
                                        Log.d("reward Ads", "Ad failed to show fullscreen content.");
                                        rewardedAd = null;
                                    }

                                    @Override
                                    public void e() {
                                        // Called when fullscreen content is shown.
                                        Log.d("reward Ads", "Ad showed fullscreen content.");
                                    }

                                    @Override
                                    public void d() {
                                        // Called when an impression is recorded for an ad.
                                        Log.d("reward Ads", "Ad recorded an impression.");
                                    }

                                    @Override
                                    public void a() {
                                        // Called when ad is clicked.
                                        Log.d("reward Ads", "Ad was clicked.");
                                    }
                                });

                            }

                        }
                    });
                } else {
                    Log.d("reward Ads", "The rewarded ad wasn't ready yet.");
                }
            }
        });

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
