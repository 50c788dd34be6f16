// Stand-in for Google Mobile Ads' interstitial load callback (InterstitialAdLoadCallback).
package g3;

import v2.l_2;

public abstract class b_2 {
    /** The load failed. */
    public void a(l_2 loadAdError) {
    }

    /** The ad loaded. */
    public void b(a_2 ad) {
    }
}
