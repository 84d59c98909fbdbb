package ir.bridania.iranbilling

import android.app.Activity

/** Creates the backend for the store this build targets. */
object BackendFactory {

    const val STORE_NAME = "myket"
    /**
     * Connecting fails with store_not_installed unless this package is on the device.
     */
    const val STORE_PACKAGE = "ir.mservices.market"

    fun create(activity: Activity, events: BillingEvents): StoreBackend =
        MyketBackend(activity, events)
}
