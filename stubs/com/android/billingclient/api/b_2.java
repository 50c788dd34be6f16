// Stand-in for the store billing library's client (BillingClient), whose store service no machine
// here has. It answers unpaid, each result later on the main looper: connecting succeeds, a sku
// query lists each asked sku with a price, the purchase query is empty, and the purchase flow ends
// cancelled (code 1). Only a test's call to setOwnedForTest makes the purchase query list a
// subscription as owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import h1.g_2;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private static final String PRICE = "$1.99";
    private static String ownedSku;

    private final g_2 purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private b_2(g_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * Ignores the context, which the library's builder keeps and its build requires.
     */
    public static Builder c(Context context) {
        return new Builder();
    }

    /** For tests only: the purchase query then lists this sku as owned; null makes it unpaid again. */
    public static void setOwnedForTest(String sku) {
        ownedSku = sku;
    }

    /** Connects to the store. */
    public void f(h1.d_2 listener) {
        mainHandler.post(() -> listener.a(new e_2(0)));
    }

    /** Queries the details of the asked skus. */
    public void e(f_2 params, h1.h_2 listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(PRICE));
        }
        mainHandler.post(() -> listener.a(new e_2(0), details));
    }

    /** Queries the owned purchases of a type. */
    public void d(String type, h1.f_2 listener) {
        List<Purchase> purchases = new ArrayList<>();
        if (ownedSku != null) {
            purchases.add(new Purchase(ownedSku, "test-" + ownedSku, true));
        }
        mainHandler.post(() -> listener.a(new e_2(0), purchases));
    }

    /** Launches the purchase flow; its outcome goes to the purchases listener. */
    public e_2 b(Activity activity, d_2 params) {
        mainHandler.post(() -> purchasesListener.a(new e_2(1), null));
        return new e_2(0);
    }

    /** Acknowledges a purchase. */
    public void a(h1.a_2 params, h1.b_2 listener) {
        mainHandler.post(() -> listener.a(new e_2(0)));
    }

    public static class Builder {
        private g_2 purchasesListener;

        /** The listener for purchase flow outcomes. */
        public Builder c(g_2 listener) {
            purchasesListener = listener;
            return this;
        }

        /** Enables pending purchases; the stand-in has none. */
        public Builder b() {
            return this;
        }

        /**
         * Builds with no listener or pending purchases, where the library's build throws
         * IllegalArgumentException.
         */
        public b_2 a() {
            return new b_2(purchasesListener);
        }
    }
}
