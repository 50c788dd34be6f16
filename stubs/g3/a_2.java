// Stand-in for Google Mobile Ads' interstitial ad (InterstitialAd): a load always succeeds, later on
// the main looper; showing displays nothing and reports shown, then dismissed.
package g3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ads.AdLoadTask;
import v2.e_2;
import v2.k_2;

public class a_2 {
    private k_2 callback;

    /** Loads an ad for the unit; the callback hears of it later on the main looper. */
    public static void b(Context context, String adUnitId, e_2 adRequest, b_2 loadCallback) {
        new Handler(Looper.getMainLooper()).post(new AdLoadTask(context, adUnitId, adRequest, loadCallback));
    }

    /** Sets the callback that hears of showing and dismissing. */
    public void c(k_2 callback) {
        this.callback = callback;
    }

    /** Shows the ad over the activity. */
    public void e(Activity activity) {
        if (callback != null) {
            callback.e();
            callback.b();
        }
    }
}
