package ir.bridania.iranbilling

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.IabResult
import ir.myket.billingclient.util.Purchase

/**
 * Myket implementation of [StoreBackend]: connect → purchase → consume,
 * all reported through async callbacks. Helper calls are serialized
 * through a FIFO queue so only one operation is outstanding at a time;
 * every operation calls [done] when it finishes to start the next one.
 */
class MyketBackend(
    private val activity: Activity,
    private val events: BillingEvents,
) : StoreBackend {

    override val storeName = "myket"
    override val storePackage = "ir.mservices.market"

    private var helper: IabHelper? = null
    private var connected = false
    private val known = HashMap<String, Purchase>()
    /**
     * Pending store operations, run one at a time in FIFO order.
     */
    private val queue = ArrayDeque<() -> Unit>()
    /**
     * True from the moment pump starts an operation until that operation calls done().
     */
    private var busy = false

    private fun enqueue(op: () -> Unit) { queue.addLast(op); pump() }
    private fun pump() {
        if (busy) return
        // An empty queue just returns, and busy stays false.
        val op = queue.removeFirstOrNull() ?: return
        // This is set before op() runs, so an op that calls done() synchronously starts the next
        // one instead of running two at once.
        busy = true
        op()
    }
    /** Call when an async op finished (success OR failure). */
    private fun done() { busy = false; pump() }

    override fun connect(rsaKey: String, debugLog: Boolean) {
        // When already connected, success is reported again and no second helper is created.
        if (connected && helper != null) { events.onConnected(); return }
        try {
            // A helper left by a failed or pending setup is released before it is replaced.
            try { helper?.dispose() } catch (e: Exception) { Log.w(TAG, "dispose failed", e) }
            val h = IabHelper(activity, rsaKey)
            h.enableDebugLogging(debugLog)
            // This is assigned before startSetup so the callback can tell whether disconnect() or a
            // later connect() has cleared or replaced it in the meantime.
            helper = h
            h.startSetup { r: IabResult ->
                if (helper !== h) return@startSetup // raced with disconnect or a newer connect
                if (r.isSuccess) { connected = true; events.onConnected() }
                else { connected = false; events.onConnectionFailed("${r.response}: ${r.message}") }
            }
        } catch (e: Exception) {
            // Setup errors are reported as connection failures.
            Log.e(TAG, "startSetup failed", e)
            // Some exceptions carry no message, so the class name is sent instead.
            events.onConnectionFailed(e.message ?: e.javaClass.simpleName)
        }
    }

    override fun disconnect() {
        try { helper?.dispose() } catch (e: Exception) { Log.w(TAG, "dispose failed", e) }
        helper = null
        connected = false
        // Queued operations are dropped without any callback, and busy is reset so the next
        // enqueue runs at once.
        queue.clear(); busy = false
        // After a reconnect, consume() needs a fresh purchase or query before it can find any
        // token.
        known.clear()
        events.onDisconnected()
    }

    override fun isConnected(): Boolean = connected && helper != null

    override fun purchase(sku: String, payload: String) = enqueue {
        val h = helper
        // Every exit path must call done(), or the queue stalls forever.
        if (h == null) { events.onPurchaseFailed(sku, "not_connected"); done(); return@enqueue }
        try {
            h.launchPurchaseFlow(activity, sku, IabHelper.OnIabPurchaseFinishedListener { r, p ->
                when {
                    // Both -1005 and 1 are treated as the user cancelling.
                    r.isFailure && (r.response == -1005 || r.response == 1) ->
                        events.onPurchaseCancelled(sku)
                    r.isFailure -> events.onPurchaseFailed(sku, "${r.response}: ${r.message}")
                    p == null -> events.onPurchaseFailed(sku, "null_purchase")
                    else -> { known[p.token] = p; events.onPurchaseSucceeded(p.toData()) }
                }
                // This runs after every branch, including cancel and failure, so the queue always
                // advances.
                done()
            }, payload)
        } catch (e: Exception) {
            events.onPurchaseFailed(sku, e.message ?: e.javaClass.simpleName)
            done()
        }
    }

    override fun consume(token: String) = enqueue {
        val h = helper
        val p = known[token]
        when {
            h == null -> { events.onConsumeFailed(token, "not_connected"); done() }
            p == null -> {
                // Only purchases seen by purchase() or a query can be consumed.
                events.onConsumeFailed(token, "unknown_token_call_query_purchases_first")
                done()
            }
            else -> try {
                // The token leaves the cache only on success, so a failed consume can be retried
                // with the same token.
                h.consumeAsync(p) { _, r: IabResult ->
                    if (r.isSuccess) { known.remove(token); events.onConsumeSucceeded(token) }
                    else events.onConsumeFailed(token, "${r.response}: ${r.message}")
                    done()
                }
            } catch (e: Exception) {
                events.onConsumeFailed(token, e.message ?: e.javaClass.simpleName)
                done()
            }
        }
    }

    override fun queryPurchases() = enqueue {
        val h = helper
        if (h == null) { events.onQueryFailed("not_connected"); done(); return@enqueue }
        try {
            // Passing false skips SKU details; only owned purchases are fetched.
            h.queryInventoryAsync(false, IabHelper.QueryInventoryFinishedListener { r, inv ->
                if (r.isFailure || inv == null) {
                    events.onQueryFailed("${r.response}: ${r.message}")
                } else {
                    // Each returned purchase is cached by token so consume() can find it later.
                    val list = inv.allPurchases.map { p -> known[p.token] = p; p.toData() }
                    events.onPurchasesQueried(list)
                }
                done()
            })
        } catch (e: Exception) {
            events.onQueryFailed(e.message ?: e.javaClass.simpleName)
            done()
        }
    }

    override fun loadProducts(skus: List<String>) = enqueue {
        val h = helper
        if (h == null) { events.onProductsFailed("not_connected"); done(); return@enqueue }
        try {
            // Passing true with skus also fetches details for those SKUs.
            h.queryInventoryAsync(true, skus, IabHelper.QueryInventoryFinishedListener { r, inv ->
                if (r.isFailure || inv == null) {
                    events.onProductsFailed("${r.response}: ${r.message}")
                } else {
                    // Also refresh the purchase cache in the same call.
                    inv.allPurchases.forEach { p -> known[p.token] = p }
                    // The output follows the input SKU order, and SKUs without store details are
                    // dropped, so the list may be shorter.
                    val products = skus.mapNotNull { sku ->
                        inv.getSkuDetails(sku)?.let { d ->
                            ProductData(d.sku, d.title, d.description, d.price)
                        }
                    }
                    events.onProductsLoaded(products)
                }
                done()
            })
        } catch (e: Exception) {
            events.onProductsFailed(e.message ?: e.javaClass.simpleName)
            done()
        }
    }

    /**
     * setPackage restricts the intent to the store app, so resolving it fails when that app is not
     * installed.
     */
    override fun ratingIntent(packageName: String): Intent =
        Intent(Intent.ACTION_VIEW,
            Uri.parse("myket://comment?id=$packageName")).setPackage(storePackage)

    /**
     * This backend never claims activity results.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    /**
     * Null purchase fields become "" so PurchaseData can stay non-null.
     */
    private fun Purchase.toData() = PurchaseData(
        sku = sku ?: "", token = token ?: "", orderId = orderId ?: "",
        payload = developerPayload ?: "", purchaseTime = purchaseTime,
        originalJson = originalJson ?: "", signature = signature ?: "",
        // Which backend produced this purchase.
        store = storeName,
    )

    companion object { private const val TAG = "IranBilling/Myket" }
}
