// Stand-in for Google Mobile Ads' internal failure reporter: it logs the failure.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public class a90 {

    public static a90 c(Context context) {
        return new a90();
    }

    /** Reports a failure in the named call. */
    public void a(Throwable throwable, String where) {
        Log.w("Ads", where, throwable);
    }
}
