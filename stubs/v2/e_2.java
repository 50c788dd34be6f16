// Stand-in for Google Mobile Ads' ad request (AdRequest) and its builder; it carries no targeting.
package v2;

public class e_2 {

    private e_2() {
    }

    /** The request data that the loader takes; the stand-in request is its own data. */
    public e_2 a() {
        return this;
    }

    /** Builder of the request. */
    public static class a_2 {
        /** Builds the request. */
        public e_2 c() {
            return new e_2();
        }
    }
}
