package ir.bridania.iranbilling

import android.content.Intent
import org.json.JSONArray

/**
 * The contract every store backend satisfies. Results are reported
 * asynchronously through the backend's events.
 */
interface StoreBackend {
    /** Short identifier of the store, e.g. "myket". */
    val storeName: String
    /** Android package of the store app. */
    val storePackage: String

    /**
     * The outcome arrives later through the events, not as a return value.
     */
    fun connect(rsaKey: String, debugLog: Boolean)
    fun disconnect()
    fun isConnected(): Boolean

    fun purchase(sku: String, payload: String)
    /** [token] identifies an owned purchase returned by a purchase or [queryPurchases]. */
    fun consume(token: String)

    /** Reports the owned purchases through the events. */
    fun queryPurchases()
    /** Fetch price/title/description for the given SKUs. */
    fun loadProducts(skus: List<String>)

    /** Intent that opens the store app's rating page for [packageName]. */
    fun ratingIntent(packageName: String): Intent

    /** Returns true if the activity result was handled. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}

/**
 * This produces a JSON array of PurchaseData.toJson() objects, and "[]" for an empty list.
 */
fun List<PurchaseData>.purchasesToJson(): String =
    JSONArray().also { arr -> forEach { arr.put(it.toJson()) } }.toString()

/**
 * This produces a JSON array of ProductData.toJson() objects, and "[]" for an empty list.
 */
fun List<ProductData>.productsToJson(): String =
    JSONArray().also { arr -> forEach { arr.put(it.toJson()) } }.toString()
