/*
 * Runs a scripted session against the billing plug-in as Godot would load it, printing each call,
 * its return value and the signals it emits. Two products go into the stub store's catalogue
 * before the engine starts, so Godot finds the plug-in and can answer loadProducts. No purchase
 * response is set, so the first purchase gets the stub's default response 1, user cancelled.
 */
package ir.bridania.iranbilling

import android.app.Activity
import android.os.Looper
import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.SkuDetails
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Example: Godot loads the plug-in and a game's script calls it, on the unpaid store stand-in.
 * Run it with: mvn test -Dtest=IranBillingExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGodotPlugin::class])
class IranBillingExample {

    /**
     * Idling the main looper after each call runs the stub store's posted answers, so their
     * signals print right under the call that caused them rather than at the end.
     */
    private fun call(text: String, block: () -> Any?) {
        println("> $text")
        val result = block()
        // Kotlin methods with no return value yield Unit, so only calls that return something
        // print a returns line.
        if (result != Unit) println("  returns $result")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        GodotStandIn.installMyket(activity)
        IabHelper.catalogue["coins_100"] = SkuDetails("coins_100", "100 coins", "A bag of coins", "10,000 rials")
        IabHelper.catalogue["no_ads"] = SkuDetails("no_ads", "No ads", "Removes the ads", "50,000 rials")
        val engine = GodotStandIn(activity)
        val plugin = engine.plugin
        println("Godot registered: ${ShadowGodotPlugin.registered.joinToString()}")

        call("getStore()") { plugin.getStore() }
        call("isStoreInstalled()") { plugin.isStoreInstalled() }
        call("startConnection(\"example-rsa-key\", true)") { plugin.startConnection("example-rsa-key", true) }
        call("isConnected()") { plugin.isConnected() }
        // gems_5 has no catalogue entry, so the stub's inventory answer leaves it out of the
        // products it finds.
        call("loadProducts([\"no_ads\", \"gems_5\", \"coins_100\"])") {
            plugin.loadProducts("[\"no_ads\", \"gems_5\", \"coins_100\"]")
        }
        // A string that is not a JSON array shows how the plug-in answers a malformed SKU list.
        call("loadProducts(\"not json\")") { plugin.loadProducts("not json") }
        call("purchase(\"coins_100\", \"player-42\")") { plugin.purchase("coins_100", "player-42") }
        call("queryPurchases()") { plugin.queryPurchases() }
        call("consume(\"no-such-token\")") { plugin.consume("no-such-token") }
        call("openRatingPage()") { plugin.openRatingPage() }
        call("endConnection()") { plugin.endConnection() }
        // The same purchase repeated after endConnection, so the output shows the answer given
        // once disconnected.
        call("purchase(\"coins_100\", \"player-42\")") { plugin.purchase("coins_100", "player-42") }
        call("the host is destroyed: onMainDestroy()") { engine.godot.onDestroy(engine.host) }
    }
}
