// Stand-in for the store billing library's purchase (Purchase).
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    private final ArrayList<String> skus = new ArrayList<>();
    private final String token;
    private final boolean acknowledged;

    /**
     * Takes fields, where the library's purchase parses JSON and a signature.
     */
    Purchase(String sku, String token, boolean acknowledged) {
        skus.add(sku);
        this.token = token;
        this.acknowledged = acknowledged;
    }

    /** The purchased skus. */
    public ArrayList<String> d() {
        return skus;
    }

    /** Whether the purchase is acknowledged. */
    public boolean e() {
        return acknowledged;
    }

    /** The purchase token. */
    public String b() {
        return token;
    }
}
