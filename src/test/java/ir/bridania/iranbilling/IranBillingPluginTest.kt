package ir.bridania.iranbilling

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.SkuDetails
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGodotPlugin::class])
class IranBillingPluginTest {

    private lateinit var activity: Activity
    private lateinit var engine: GodotStandIn
    private val plugin get() = engine.plugin
    private val signals get() = ShadowGodotPlugin.signals
    /**
     * Captured when the test instance is made, before any test replaces it, so tearDown can
     * restore it after the guard test installs its own handler.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun setUp() {
        IabHelper.catalogue.clear()
        IabHelper.owned.clear()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        engine = GodotStandIn(activity)
    }

    @After
    fun tearDown() = Thread.setDefaultUncaughtExceptionHandler(defaultHandler)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connect() {
        GodotStandIn.installMyket(activity)
        plugin.startConnection("test-key", false)
        idle()
        signals.clear()
    }

    /** Pays for one purchase of [sku] and returns its token. */
    private fun buy(sku: String): String {
        IabHelper.setNextPurchaseResponse(0)
        plugin.purchase(sku, "payload-1")
        idle()
        // single fails unless exactly one purchase_succeeded signal was recorded; its first
        // argument is a JSON string holding the token.
        return JSONObject(signals.single { it[0] == "purchase_succeeded" }[1] as String).getString("token")
    }

    @Test
    fun godotLoadsThePluginFromTheManifestAndRegistersItsSurface() {
        val registered = ShadowGodotPlugin.registered
        assertTrue("singleton IranBilling" in registered)
        // Counts signal registrations, while methods must match this set of ten names exactly, no
        // more and no fewer.
        assertEquals(12, registered.count { it.startsWith("signal ") })
        val methods = listOf("getStore", "isStoreInstalled", "startConnection", "endConnection", "isConnected",
            "loadProducts", "purchase", "consume", "queryPurchases", "openRatingPage")
        assertEquals(methods.map { "method $it" }.toSet(), registered.filter { it.startsWith("method ") }.toSet())
    }

    @Test
    fun getStoreNamesMyket() = assertEquals("myket", plugin.getStore())

    @Test
    fun isStoreInstalledFollowsTheMyketApp() {
        // The shadow package manager knows no store package until installMyket adds it.
        assertFalse(plugin.isStoreInstalled())
        GodotStandIn.installMyket(activity)
        assertTrue(plugin.isStoreInstalled())
    }

    @Test
    fun startConnectionNeedsTheStoreThenConnects() {
        plugin.startConnection("test-key", true)
        idle()
        // Without the store app, the connection fails with reason store_not_installed and never
        // reports connected.
        assertEquals(listOf(listOf("connection_failed", "store_not_installed")), signals)
        assertFalse(plugin.isConnected())
        GodotStandIn.installMyket(activity)
        plugin.startConnection("test-key", true)
        idle()
        assertEquals(listOf("connected"), signals.last())
    }

    @Test
    fun endConnectionDisconnects() {
        connect()
        assertTrue(plugin.isConnected())
        plugin.endConnection()
        // Checked without idling: the disconnected signal is expected from endConnection itself.
        assertEquals(listOf(listOf("disconnected")), signals)
        assertFalse(plugin.isConnected())
    }

    @Test
    fun loadProductsKeepsTheOrderAskedAndLeavesUnknownSkusOut() {
        IabHelper.catalogue["a"] = SkuDetails("a", "A", "first", "1")
        IabHelper.catalogue["b"] = SkuDetails("b", "B", "second", "2")
        connect()
        // missing has no catalogue entry, so it is dropped; the expected order b, a follows the
        // request, not the HashMap the stub answers with.
        plugin.loadProducts("[\"b\", \"missing\", \"a\"]")
        idle()
        val products = JSONArray(signals.single()[1] as String)
        assertEquals(listOf("b", "a"), (0 until products.length()).map { products.getJSONObject(it).getString("sku") })
        assertEquals("second", products.getJSONObject(0).getString("description"))
        // No idle: a malformed list is expected to fail at once with bad_sku_list.
        plugin.loadProducts("not json")
        assertEquals(listOf("products_failed", "bad_sku_list"), signals.last())
    }

    @Test
    fun purchaseIsCancelledUnpaidAndSucceedsWhenPaid() {
        connect()
        // No response is set, so the stub's default 1 applies and the purchase is reported as
        // cancelled with its SKU.
        plugin.purchase("gem", "payload-1")
        idle()
        assertEquals(listOf(listOf("purchase_cancelled", "gem")), signals)
        signals.clear()
        buy("gem")
        val json = JSONObject(signals.single()[1] as String)
        // An exact key set: any added or missing field in the purchase JSON fails this.
        assertEquals(setOf("sku", "token", "order_id", "payload", "purchase_time", "original_json", "signature", "store"),
            json.keys().asSequence().toSet())
        assertEquals("gem", json.getString("sku"))
        assertEquals("payload-1", json.getString("payload"))
        assertEquals("myket", json.getString("store"))
    }

    @Test
    fun queryPurchasesListsWhatIsOwned() {
        connect()
        val token = buy("gem")
        plugin.queryPurchases()
        idle()
        assertEquals("purchases_queried", signals.last()[0])
        val owned = JSONArray(signals.last()[1] as String)
        assertEquals(1, owned.length())
        assertEquals(token, owned.getJSONObject(0).getString("token"))
    }

    @Test
    fun consumeSucceedsOnceForAKnownToken() {
        connect()
        val token = buy("gem")
        plugin.consume(token)
        // The second consume is made before the first is answered; its expected reason is the
        // plug-in's own, not the stub's Item not owned.
        plugin.consume(token)
        idle()
        assertEquals(listOf(listOf("consume_succeeded", token),
            listOf("consume_failed", token, "unknown_token_call_query_purchases_first")), signals.drop(1))
        // The stub removes the token on a successful consume, so nothing stays owned.
        assertTrue(IabHelper.owned.isEmpty())
    }

    @Test
    fun openRatingPageOpensMyketsCommentPage() {
        // With activity checks on, a start with no matching installed activity fails, so
        // openRatingPage returns false until the myket scheme filter exists.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(plugin.openRatingPage())
        GodotStandIn.installMyket(activity)
        assertTrue(plugin.openRatingPage())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("myket://comment?id=${activity.packageName}"), intent.data)
        assertEquals("ir.mservices.market", intent.`package`)
    }

    @Test
    fun hostDestroyDisconnectsAndTheNextConnectionBuildsAFreshBackend() {
        connect()
        // backend is private, so it is read by reflection to compare object identity after the
        // reconnect.
        val before = ReflectionHelpers.getField<StoreBackend>(plugin, "backend")
        // Destroying the host through Godot's own lifecycle is expected to disconnect the plug-in
        // without idling.
        engine.godot.onDestroy(engine.host)
        assertEquals(listOf(listOf("disconnected")), signals)
        assertFalse(plugin.isConnected())
        plugin.startConnection("test-key", false)
        idle()
        assertEquals(listOf("connected"), signals.last())
        assertNotSame(before, ReflectionHelpers.getField<StoreBackend>(plugin, "backend"))
    }

    @Test
    fun threadGuardSwallowsStoreSdkNullPointersOnlyAndDropsTheConnection() {
        val reached = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> reached += e }
        // Resetting the static flag lets connect install the guard again here, on top of the
        // handler just set, so anything the guard passes on lands in reached.
        ReflectionHelpers.setStaticField(IranBillingPlugin::class.java, "guardInstalled", false)
        connect()
        val guard = Thread.getDefaultUncaughtExceptionHandler()
        val sdkFrame = StackTraceElement("ir.myket.billingclient.IabHelper", "launchPurchaseFlow", "IabHelper.java", 1)
        val gameFrame = StackTraceElement("com.syvora.game.Main", "run", "Main.java", 1)
        // Only a NullPointerException with an IabHelper frame, thrown off the main thread, is
        // expected to be swallowed, and swallowing it drops the connection.
        val fromSdk = NullPointerException().apply { stackTrace = arrayOf(gameFrame, sdkFrame) }
        val fromGame = NullPointerException().apply { stackTrace = arrayOf(gameFrame) }
        val otherFromSdk = IllegalStateException().apply { stackTrace = arrayOf(sdkFrame) }
        guard.uncaughtException(Thread("store-sdk-worker"), fromSdk)
        idle()
        assertEquals(listOf(listOf("disconnected")), signals)
        assertFalse(plugin.isConnected())
        // A null pointer from game code alone and a non-null-pointer error from the SDK both go on
        // to the previous handler.
        guard.uncaughtException(Thread.currentThread(), fromGame)
        guard.uncaughtException(Thread.currentThread(), otherFromSdk)
        // The main thread's looper is gone once it throws, so swallowing there would freeze the game.
        guard.uncaughtException(Looper.getMainLooper().thread, fromSdk)
        // Order matters: the main-thread SDK null pointer is passed on last, after the other two.
        assertEquals(listOf(fromGame, otherFromSdk, fromSdk), reached)
    }

    @Test
    fun everyStoreCallAnswersNotConnectedBeforeConnecting() {
        // Never connected: each call is expected to fail at once with not_connected, and purchase
        // and consume also carry their SKU or token.
        plugin.loadProducts("[\"a\"]")
        plugin.purchase("gem", "p")
        plugin.consume("t")
        plugin.queryPurchases()
        assertEquals(listOf(listOf("products_failed", "not_connected"), listOf("purchase_failed", "gem", "not_connected"),
            listOf("consume_failed", "t", "not_connected"), listOf("query_failed", "not_connected")), signals)
    }

    @Test
    fun purchaseResponseCodesSplitIntoCancelledAndFailed() {
        connect()
        // The test expects -1005 to count as cancelled like the stub's 1, while 6 fails with a
        // reason joining code and stub message.
        for (code in listOf(-1005, 6)) {
            IabHelper.setNextPurchaseResponse(code)
            plugin.purchase("gem", "p")
            idle()
        }
        assertEquals(listOf(listOf("purchase_cancelled", "gem"), listOf("purchase_failed", "gem", "6: Purchase failed")), signals)
    }

    @Test
    fun storeCallsRunOneAtATimeInTheOrderMade() {
        IabHelper.catalogue["a"] = SkuDetails("a", "A", "first", "1")
        connect()
        plugin.loadProducts("[\"a\"]")
        plugin.purchase("gem", "p")
        plugin.queryPurchases()
        // The purchase flow starts only once the products are loaded, so this still applies to it.
        IabHelper.setNextPurchaseResponse(0)
        idle()
        assertEquals(listOf("products_loaded", "purchase_succeeded", "purchases_queried"), signals.map { it[0] })
        // The query runs after the purchase, so it finds that one owned purchase.
        assertEquals(1, JSONArray(signals.last()[1] as String).length())
    }

    @Test
    fun disconnectDropsQueuedCallsAndKnownTokens() {
        connect()
        val token = buy("gem")
        plugin.queryPurchases()
        plugin.purchase("gem", "p")
        // endConnection comes before any idle, so the queued query and purchase are expected never
        // to answer: only the earlier buy, the disconnect and the reconnect appear.
        plugin.endConnection()
        plugin.startConnection("test-key", false)
        idle()
        assertEquals(listOf("purchase_succeeded", "disconnected", "connected"), signals.map { it[0] })
        // The token came from a purchase made before disconnecting, yet after reconnecting it is
        // unknown until purchases are queried again.
        plugin.consume(token)
        idle()
        assertEquals(listOf("consume_failed", token, "unknown_token_call_query_purchases_first"), signals.last())
    }
}
