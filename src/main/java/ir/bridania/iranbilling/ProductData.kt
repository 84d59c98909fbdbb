/*
 * Carries one product's details from the store and turns them into a JSON object, which
 * productsToJson collects into an array.
 */
package ir.bridania.iranbilling

import org.json.JSONObject

data class ProductData(
    val sku: String,
    val title: String,
    val description: String,
    val price: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("sku", sku).put("title", title)
        .put("description", description).put("price", price)
}
