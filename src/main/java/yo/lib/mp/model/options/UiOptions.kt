/*
 * UI options: whether the HUD is shown, and when the user was last asked to bind a landscape to
 * the geo location (0 = never).
 */
package yo.lib.mp.model.options

import yo.core.options.boolPref
import yo.core.options.longPref

object UiOptions {
    var lastGeoLandscapeBindingRequestTimestamp by longPref("ui_lastGeoLandscapeBindingRequest", 0L)

    val hud = Hud()

    class Hud {
        var isVisible by boolPref("ui_hudVisible", true)
    }
}
