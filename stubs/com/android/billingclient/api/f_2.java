// Stand-in for the store billing library's sku query parameters (SkuDetailsParams) and builder.
package com.android.billingclient.api;

import java.util.List;

public class f_2 {
    final List<String> skus;

    private f_2(List<String> skus) {
        this.skus = skus;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private List<String> skus;

        /** The skus asked for. */
        public a_2 b(List<String> skus) {
            this.skus = skus;
            return this;
        }

        /** The product type; the stand-in store sells only subscriptions, so it is not kept. */
        public a_2 c(String type) {
            return this;
        }

        /**
         * Builds without type or skus; the library's build throws IllegalArgumentException then.
         */
        public f_2 a() {
            return new f_2(skus);
        }
    }
}
