// Stand-in for the store billing library's sku query listener (SkuDetailsResponseListener).
package h1;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.e_2;

import java.util.List;

public interface h_2 {
    void a(e_2 billingResult, List<SkuDetails> skuDetailsList);
}
