// Stand-in for the store billing library's acknowledge listener (AcknowledgePurchaseResponseListener).
package h1;

import com.android.billingclient.api.e_2;

public interface b_2 {
    void a(e_2 billingResult);
}
