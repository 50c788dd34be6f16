// Stand-in for Google Mobile Ads' rewarded ad (RewardedAd): a load always succeeds, later on the main
// looper; showing displays nothing and reports shown, the reward, then dismissed.
package n3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import v2.e_2;
import v2.k_2;
import v2.o_2;

public class c_2 {
    private k_2 callback;

    /** Loads an ad for the unit; the callback hears of it later on the main looper. */
    public static void b(Context context, String adUnitId, e_2 adRequest, d_2 loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.b(new c_2()));
    }

    /** Sets the callback that hears of showing and dismissing. */
    public void c(k_2 callback) {
        this.callback = callback;
    }

    /** Shows the ad over the activity and grants one reward to the listener. */
    public void d(Activity activity, o_2 rewardListener) {
        if (callback != null) {
            callback.e();
        }
        rewardListener.a(new b_2(1, "reward"));
        // Read again: the reward listener may set the callback.
        if (callback != null) {
            callback.b();
        }
    }
}
