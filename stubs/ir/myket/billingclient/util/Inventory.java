// Stand-in for Myket's billing SDK (not served by any registry we reach): what a query found.
package ir.myket.billingclient.util;

import java.util.List;
import java.util.Map;

public class Inventory {
    private final List<Purchase> purchases;
    private final Map<String, SkuDetails> details;

    public Inventory(List<Purchase> purchases, Map<String, SkuDetails> details) {
        this.purchases = purchases;
        this.details = details;
    }

    public List<Purchase> getAllPurchases() { return purchases; }
    public SkuDetails getSkuDetails(String sku) { return details.get(sku); }
}
