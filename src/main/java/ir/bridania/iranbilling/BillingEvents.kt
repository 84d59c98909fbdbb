package ir.bridania.iranbilling

/**
 * Everything a store backend can report. The plugin class turns these
 * into Godot signals.
 *
 * Purchase tokens are opaque strings; the plugin does NOT
 * validate them.
 */
interface BillingEvents {
    fun onConnected()
    fun onConnectionFailed(reason: String)
    fun onDisconnected()

    fun onPurchaseSucceeded(purchase: PurchaseData)
    fun onPurchaseCancelled(sku: String)
    /**
     * The plugin also calls this itself with reason "not_connected", before the backend is
     * reached.
     */
    fun onPurchaseFailed(sku: String, reason: String)

    fun onConsumeSucceeded(token: String)
    fun onConsumeFailed(token: String, reason: String)

    /**
     * Lists reach Godot as one JSON array string, not as separate signal arguments.
     */
    fun onPurchasesQueried(purchases: List<PurchaseData>)
    fun onQueryFailed(reason: String)

    fun onProductsLoaded(products: List<ProductData>)
    fun onProductsFailed(reason: String)
}
