// Stand-in for the store billing library's result (BillingResult): 0 ok, 1 cancelled by the user.
package com.android.billingclient.api;

/**
 * Has no debug message, unlike the library's result.
 */
public class e_2 {
    private final int responseCode;

    e_2(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code. */
    public int b() {
        return responseCode;
    }
}
