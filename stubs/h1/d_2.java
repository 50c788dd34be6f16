// Stand-in for the store billing library's connection listener (BillingClientStateListener).
package h1;

import com.android.billingclient.api.e_2;

public interface d_2 {
    /** The connection finished with this result. */
    void a(e_2 billingResult);

    /** The connection was lost. */
    void b();
}
