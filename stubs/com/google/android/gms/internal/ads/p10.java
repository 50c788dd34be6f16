// Stand-in for Google Mobile Ads' internal interstitial loader, which app.ads.AdLoadTask runs on
// the main looper: it loads a stand-in interstitial at once.
package com.google.android.gms.internal.ads;

import android.content.Context;

import g3.a_2;
import g3.b_2;
import v2.e_2;

public class p10 {

    public p10(Context context, String adUnitId) {
    }

    /** Loads with the request's data and hands the loaded ad to the callback. */
    public void f(e_2 requestData, b_2 callback) {
        callback.b(new a_2());
    }
}
