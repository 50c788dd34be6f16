// Stand-in for the store billing library's product details (SkuDetails).
package com.android.billingclient.api;

public class SkuDetails {
    private final String price;

    /**
     * Takes only a price, where the library parses JSON.
     */
    SkuDetails(String price) {
        this.price = price;
    }

    /** The formatted price. */
    public String a() {
        return price;
    }
}
