// Stand-in for Myket's billing SDK (not served by any registry we reach): a purchase the store owns.
package ir.myket.billingclient.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String sku, token, orderId, developerPayload, originalJson;
    private final long purchaseTime;

    public Purchase(String sku, String token, String orderId, String developerPayload, long purchaseTime) {
        this.sku = sku;
        this.token = token;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
        this.purchaseTime = purchaseTime;
        try {
            originalJson = new JSONObject().put("productId", sku).put("purchaseToken", token)
                .put("orderId", orderId).put("developerPayload", developerPayload)
                .put("purchaseTime", purchaseTime).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() { return sku; }
    public String getToken() { return token; }
    public String getOrderId() { return orderId; }
    public String getDeveloperPayload() { return developerPayload; }
    public long getPurchaseTime() { return purchaseTime; }
    public String getOriginalJson() { return originalJson; }
    /** The stand-in holds no signing key, so nothing is signed. */
    public String getSignature() { return ""; }
}
