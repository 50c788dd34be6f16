// Stand-in for Google Mobile Ads' rewarded ad load callback (RewardedAdLoadCallback).
package n3;

import v2.l_2;

public abstract class d_2 {
    /** The load failed. */
    public void a(l_2 loadAdError) {
    }

    /** The ad loaded. */
    public void b(c_2 ad) {
    }
}
