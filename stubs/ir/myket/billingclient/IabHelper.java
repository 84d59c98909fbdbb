// Stand-in for Myket's billing SDK (not served by any registry we reach). It plays the Myket app:
// each answer arrives later on the main thread. It answers unpaid: a purchase flow ends as cancelled
// by the user (response 1) unless a test sets the response of the next flow.
package ir.myket.billingclient;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Inventory;
import ir.myket.billingclient.util.Purchase;
import ir.myket.billingclient.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }

    /** The store's products by SKU; empty until the example or a test fills it. */
    public static final Map<String, SkuDetails> catalogue = new HashMap<>();
    /** What the store owns, by token. */
    public static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int nextPurchaseResponse = 1;

    /** Sets the response of the next purchase flow only: 0 pays, any other code fails with it. */
    public static void setNextPurchaseResponse(int response) { nextPurchaseResponse = response; }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean debug;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {}

    public void enableDebugLogging(boolean enable) { debug = enable; }

    public void startSetup(OnIabSetupFinishedListener listener) {
        answer(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful")));
    }

    public void dispose() { disposed = true; }

    public void launchPurchaseFlow(Activity act, String sku, OnIabPurchaseFinishedListener listener, String extraData) {
        int response = nextPurchaseResponse;
        nextPurchaseResponse = 1;
        answer(() -> {
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, response == 1 ? "User canceled" : "Purchase failed"), null);
                return;
            }
            String token = UUID.randomUUID().toString();
            Purchase p = new Purchase(sku, token, "order-" + UUID.randomUUID(), extraData, System.currentTimeMillis());
            owned.put(token, p);
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), p);
        });
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        answer(() -> listener.onConsumeFinished(purchase, owned.remove(purchase.getToken()) != null
            ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
            : new IabResult(8, "Item not owned")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        answer(() -> {
            Map<String, SkuDetails> details = new HashMap<>();
            if (querySkuDetails && moreSkus != null) {
                for (String sku : moreSkus) {
                    SkuDetails d = catalogue.get(sku);
                    if (d != null) details.put(sku, d);
                }
            }
            listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful"),
                new Inventory(new ArrayList<>(owned.values()), details));
        });
    }

    /** Posts an answer to the main thread, as the store app's reply arrives; a disposed helper answers nothing. */
    private void answer(Runnable reply) {
        main.post(() -> {
            if (disposed) return;
            if (debug) Log.d("IabHelper", "answering");
            reply.run();
        });
    }
}
