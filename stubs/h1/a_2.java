// Stand-in for the store billing library's acknowledge parameters (AcknowledgePurchaseParams) and
// builder.
package h1;

public class a_2 {

    private a_2() {
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        /** The purchase token; the stand-in acknowledges any, so it is not kept. */
        public Builder b(String purchaseToken) {
            return this;
        }

        /**
         * Accepts no token; the library's build throws.
         */
        public a_2 a() {
            return new a_2();
        }
    }
}
