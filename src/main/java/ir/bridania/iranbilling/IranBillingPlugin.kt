package ir.bridania.iranbilling

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.util.Log

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray

/**
 * Godot Android plugin — a pure BRIDGE over the store SDK.
 *
 * There is ONE backend (see [BackendFactory]); every purchase/query/consume
 * call is delegated to it, and every result is re-emitted 1:1 as a Godot
 * signal. No retries, no caching, no consumption decisions, no receipt
 * validation.
 */
class IranBillingPlugin(godot: Godot) : GodotPlugin(godot), BillingEvents {

    companion object {
        const val TAG = "IranBilling"
        /**
         * This lives in the companion, so the handler is installed once per process even if
         * several plugin instances connect.
         */
        private var guardInstalled = false

        /** Only store-SDK frames get swallowed — never the game's own. */
        private val SDK_PACKAGES = listOf("ir.myket.", "com.farsitel.", "ir.cafebazaar.", "com.android.vending.billing")
    }

    private var backend: StoreBackend? = null

    /** Installs (once) a default handler that swallows NullPointerExceptions
     *  thrown inside store-SDK code on a background thread instead of letting
     *  the previous handler kill the whole process. Other crashes, and any on
     *  the main thread, whose looper is gone once it throws, are passed on unchanged. */
    private fun installThreadGuard() {
        // The flag is set before installing, so repeated startConnection calls never wrap the
        // handler around itself.
        if (guardInstalled) return
        guardInstalled = true
        // Throwables that don't match are handed to this earlier handler; if none was set, they go
        // nowhere.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val fromSdk = thread !== Looper.getMainLooper().thread && throwable is NullPointerException &&
                throwable.stackTrace.any { f -> SDK_PACKAGES.any { f.className.startsWith(it) } }
            // One frame from an SDK prefix anywhere in the stack is enough; the throwing frame
            // itself need not be SDK code.
            if (fromSdk) {
                Log.e(TAG, "store SDK crashed on ${thread.name}, ignored", throwable)
                // Drop the connection from the UI thread so the game
                // keeps running.
                try {
                    // The crash is on a background thread, so disconnect is posted to the UI thread
                    // like every other backend call. A failure to post is only logged.
                    runOnUiThread { backend?.disconnect() }
                } catch (e: Exception) {
                    Log.w(TAG, "reset after SDK crash failed", e)
                }
            } else {
                previous?.uncaughtException(thread, throwable)
            }
        }
    }

    override fun getPluginName() = "IranBilling"

    override fun getPluginSignals(): Set<SignalInfo> = setOf(
        SignalInfo("connected"),
        SignalInfo("connection_failed", String::class.java),
        SignalInfo("disconnected"),
        SignalInfo("purchase_succeeded", String::class.java),     // purchase JSON
        SignalInfo("purchase_cancelled", String::class.java),     // sku
        SignalInfo("purchase_failed", String::class.java, String::class.java), // sku, reason
        SignalInfo("consume_succeeded", String::class.java),      // token
        SignalInfo("consume_failed", String::class.java, String::class.java),  // token, reason
        SignalInfo("purchases_queried", String::class.java),      // JSON array
        SignalInfo("query_failed", String::class.java),           // reason
        SignalInfo("products_loaded", String::class.java),        // JSON array
        SignalInfo("products_failed", String::class.java),        // reason
    )

    // --- Godot-callable surface ---

    @UsedByGodot
    fun getStore(): String = "myket"

    @UsedByGodot
    fun isStoreInstalled(): Boolean {
        // Before an activity is attached or after it is gone, this reports false instead of
        // throwing.
        val act = activity ?: return false
        return try {
            // API 33 added the PackageInfoFlags overload and deprecated the int-flag one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                act.packageManager.getPackageInfo(BackendFactory.STORE_PACKAGE, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                act.packageManager.getPackageInfo(BackendFactory.STORE_PACKAGE, 0)
            }
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    @UsedByGodot
    fun startConnection(rsaKey: String, debugLog: Boolean) {
        // Runs on the calling thread before the block is posted, so the guard is in place before
        // any backend code runs.
        installThreadGuard()
        ui {
            val act = activity ?: run {
                onConnectionFailed("no_activity")
                return@ui
            }
            // Checked on every connect, so a store removed since the last call is caught before
            // the backend is reused.
            if (!isStoreInstalled()) {
                onConnectionFailed("store_not_installed")
                return@ui
            }
            // One backend is reused across reconnects. A new one is made on first use, or after
            // onMainDestroy cleared it.
            val b = backend ?: BackendFactory.create(act, this).also { backend = it }
            b.connect(rsaKey, debugLog)
        }
    }

    @UsedByGodot
    fun endConnection() = ui {
        backend?.disconnect()
    }

    /**
     * Reads backend state on the calling thread, while the other calls post to the UI thread.
     */
    @UsedByGodot
    fun isConnected() = backend?.isConnected() ?: false

    // skusJson = JSON array of sku strings. Result arrives via
    // products_loaded / products_failed.
    @UsedByGodot
    fun loadProducts(skusJson: String) = ui {
        // The check runs inside the posted block, so it sees the state at the time the block runs.
        // Failures come back as signals, not return values.
        if (backend?.isConnected() != true) {
            onProductsFailed("not_connected"); return@ui
        }
        // Malformed JSON reports bad_sku_list and nothing reaches the backend. An empty array is
        // passed on as-is.
        val ids = try {
            val arr = JSONArray(skusJson)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) {
            onProductsFailed("bad_sku_list"); return@ui
        }
        backend?.loadProducts(ids)
    }

    @UsedByGodot
    fun purchase(sku: String, payload: String) = ui {
        if (backend?.isConnected() != true) {
            // The failure carries the requested sku so Godot can match it to the attempt.
            onPurchaseFailed(sku, "not_connected"); return@ui
        }
        backend?.purchase(sku, payload)
    }

    @UsedByGodot
    fun consume(token: String) = ui {
        if (backend?.isConnected() != true) {
            onConsumeFailed(token, "not_connected"); return@ui
        }
        backend?.consume(token)
    }

    @UsedByGodot
    fun queryPurchases() = ui {
        if (backend?.isConnected() != true) {
            onQueryFailed("not_connected"); return@ui
        }
        backend?.queryPurchases()
    }

    // App rating (backend-specific intent). Returns true if the rating
    // page was opened. Independent of connection status.
    @UsedByGodot
    fun openRatingPage(): Boolean {
        val act = activity ?: return false
        // The backend may be created here without connecting, because only its intent builder is
        // used.
        val b = backend ?: BackendFactory.create(act, this).also { backend = it }
        return try {
            // Any failure to start the activity, such as no app handling the intent, returns
            // false.
            act.startActivity(b.ratingIntent(act.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            Log.w(TAG, "openRatingPage failed", e)
            false
        }
    }

    // --- Lifecycle / forwarding ---

    override fun onMainActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onMainActivityResult(requestCode, resultCode, data)
        // Every request code is passed on, so any filtering happens in the backend.
        backend?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onMainDestroy() {
        // Disconnect comes before the reference is dropped, and the next startConnection builds a
        // fresh backend.
        backend?.disconnect()
        backend = null
        super.onMainDestroy()
    }

    // --- BillingEvents → Godot signals ---

    override fun onConnected() = emit("connected")
    override fun onConnectionFailed(reason: String) = emit("connection_failed", reason)
    override fun onDisconnected() = emit("disconnected")

    override fun onPurchaseSucceeded(purchase: PurchaseData) =
        emit("purchase_succeeded", purchase.toJson().toString())
    override fun onPurchaseCancelled(sku: String) = emit("purchase_cancelled", sku)
    override fun onPurchaseFailed(sku: String, reason: String) = emit("purchase_failed", sku, reason)

    override fun onConsumeSucceeded(token: String) = emit("consume_succeeded", token)
    override fun onConsumeFailed(token: String, reason: String) = emit("consume_failed", token, reason)

    override fun onPurchasesQueried(purchases: List<PurchaseData>) =
        emit("purchases_queried", purchases.purchasesToJson())
    override fun onQueryFailed(reason: String) = emit("query_failed", reason)

    override fun onProductsLoaded(products: List<ProductData>) =
        emit("products_loaded", products.productsToJson())
    override fun onProductsFailed(reason: String) = emit("products_failed", reason)

    // --- internals ---

    private fun emit(name: String, vararg args: Any) {
        Log.d(TAG, "signal $name ${args.joinToString()}")
        emitSignal(name, *args)
    }

    /**
     * Exceptions from the block are logged only; no failure signal is emitted, so Godot may
     * receive no result for that call.
     */
    private fun ui(block: () -> Unit) = runOnUiThread {
        try {
            block()
        } catch (e: Exception) {
            Log.e(TAG, "IranBilling error", e)
        }
    }
}
