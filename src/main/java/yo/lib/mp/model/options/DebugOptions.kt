/*
 * Debug options a developer sets on the device: splash ads off, landscape locking off. Callers
 * reach the one instance as DebugOptions.INSTANCE.
 */
package yo.lib.mp.model.options

import yo.core.options.boolPref

class DebugOptions private constructor() {
    var isSplashAdsDisabled by boolPref("debug_splashAdsDisabled", false)
    var isLandscapesLockingDisabled by boolPref("debug_landscapesLockingDisabled", false)

    companion object {
        @JvmField
        val INSTANCE = DebugOptions()
    }
}
