// Stand-in for Google Mobile Ads' full-screen content callback (FullScreenContentCallback); callers
// override the events they need.
package v2;

public abstract class k_2 {
    /** The ad was clicked. */
    public void a() {
    }

    /** The ad was dismissed. */
    public void b() {
    }

    /** The ad failed to show. */
    public void c(a_2 adError) {
    }

    /** The ad recorded an impression. */
    public void d() {
    }

    /** The ad was shown. */
    public void e() {
    }
}
