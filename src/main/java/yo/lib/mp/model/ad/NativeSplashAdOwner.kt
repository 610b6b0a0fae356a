/*
 * The native ad shown in a dialog after the splash, drawn from the adapter's service. Nothing in
 * the app loads one, so it holds none and isLoaded stays false.
 */
package yo.lib.mp.model.ad

import advertising.AdvertisingAdapter

class NativeSplashAdOwner(val adapter: AdvertisingAdapter, val admobUnitId: String) {
    private var ad: Any? = null

    val isLoaded: Boolean
        get() = ad != null
}
