/*
 * Holds a context, ad unit id, request and callback so a load can run later as a Runnable. run
 * builds a p10 from the context and id, then calls f with the request's a() result and the
 * callback.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.a90;
import com.google.android.gms.internal.ads.p10;

import g3.b_2;
import v2.e_2;

public final class AdLoadTask implements Runnable {
  public final Context context;
  public final String adUnitId;
  public final e_2 adRequest;
  public final b_2 callback;
  public AdLoadTask(Context context, String adUnitId, e_2 adRequest, b_2 callback) {
    this.context = context;
    this.adUnitId = adUnitId;
    this.adRequest = adRequest;
    this.callback = callback;
  }
  @Override
  public final void run() {
    try {
      new p10(context, adUnitId).f(adRequest.a(), callback);
    } catch (IllegalStateException e) {
      // An IllegalStateException is not rethrown; it goes, with the label InterstitialAd.load, to
      // the object that a90.c returns for this context.
      a90.c(context).a(e, "InterstitialAd.load");
    }
  }
}
