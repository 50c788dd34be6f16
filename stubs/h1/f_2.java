// Stand-in for the store billing library's purchase query listener (PurchasesResponseListener).
package h1;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.e_2;

import java.util.List;

public interface f_2 {
    void a(e_2 billingResult, List<Purchase> purchases);
}
