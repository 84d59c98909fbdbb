package ir.bridania.iranbilling

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import org.godotengine.godot.GodotRenderView
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/**
 * Stand-in for the native Godot engine, which can't run here: it answers GodotPlugin's natives,
 * records what was registered and prints and records each signal the plug-in emits.
 */
@Implements(GodotPlugin::class)
class ShadowGodotPlugin {
    companion object {
        val registered = mutableListOf<String>()
        /** Each emitted signal as its name followed by its arguments. */
        val signals = mutableListOf<List<Any?>>()

        @Implementation @JvmStatic
        fun nativeRegisterSingleton(name: String, obj: Any): Boolean = registered.add("singleton $name")

        @Implementation @JvmStatic
        fun nativeRegisterMethod(singleton: String, name: String, ret: String, params: Array<String>) {
            registered += "method $name"
        }

        @Implementation @JvmStatic
        fun nativeRegisterSignal(plugin: String, name: String, paramTypes: Array<String>) {
            registered += "signal $name"
        }

        @Implementation @JvmStatic
        fun nativeEmitSignal(plugin: String, name: String, args: Array<Any?>) {
            println("  signal $name(${args.joinToString()})")
            signals += listOf(name, *args)
        }
    }
}

/**
 * Does Godot's part: its real Java objects load the plug-in from the manifest, as the engine starts,
 * and hand the host's lifecycle on to it.
 */
class GodotStandIn(activity: Activity) {
    val godot = Godot(activity)
    val host = object : GodotHost {
        override fun getActivity() = activity
        override fun getGodot() = this@GodotStandIn.godot
    }
    val plugin: IranBillingPlugin

    init {
        // The registry loads plug-ins only when first made.
        ReflectionHelpers.setStaticField(GodotPluginRegistry::class.java, "instance", null)
        ShadowGodotPlugin.registered.clear()
        ShadowGodotPlugin.signals.clear()
        // The render thread: signals are delivered at once.
        godot.renderView = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GodotRenderView::class.java)) { _, m, args ->
            if (m.name == "queueOnRenderThread") (args[0] as Runnable).run()
            null
        } as GodotRenderView
        godot.onCreate(host)
        val registry = GodotPluginRegistry.getPluginRegistry()
        registry.allPlugins.forEach { it.onRegisterPluginWithGodotNative() }
        plugin = registry.getPlugin("IranBilling") as IranBillingPlugin
    }

    companion object {
        /** The device's part: the Myket app installed, with an activity that takes its rating intent. */
        fun installMyket(activity: Activity) {
            val pm = shadowOf(activity.packageManager)
            pm.installPackage(PackageInfo().apply { packageName = BackendFactory.STORE_PACKAGE })
            val comment = ComponentName(BackendFactory.STORE_PACKAGE, "${BackendFactory.STORE_PACKAGE}.Comment")
            pm.addActivityIfNotPresent(comment)
            pm.addIntentFilterForActivity(comment, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("myket")
            })
        }
    }
}
