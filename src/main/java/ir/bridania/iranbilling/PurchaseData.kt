package ir.bridania.iranbilling

import org.json.JSONObject

/**
 * Holder for a purchase returned by a store.
 */
data class PurchaseData(
    val sku: String,
    val token: String,
    val orderId: String,
    val payload: String,
    val purchaseTime: Long,
    val originalJson: String,
    val signature: String,
    // Name of the store that produced this purchase.
    val store: String,
) {
    /**
     * The keys are snake_case (order_id, purchase_time, original_json), and purchaseTime is
     * written as a JSON number.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("sku", sku)
        .put("token", token)
        .put("order_id", orderId)
        .put("payload", payload)
        .put("purchase_time", purchaseTime)
        .put("original_json", originalJson)
        .put("signature", signature)
        .put("store", store)
}
