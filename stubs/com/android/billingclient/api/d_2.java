// Stand-in for the store billing library's purchase flow parameters (BillingFlowParams) and builder.
package com.android.billingclient.api;

public class d_2 {

    private d_2() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        /** The product to buy; the stand-in flow sells nothing, so it is not kept. */
        public Builder b(SkuDetails skuDetails) {
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
