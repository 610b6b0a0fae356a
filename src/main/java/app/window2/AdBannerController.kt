/*
 * Shows a window's banner through a banner controller while enabled; dispose() ends it.
 */
package app.window2

import yo.lib.mp.model.ad.BannerController

class AdBannerController(val window: AppWindow, private val banner: BannerController) {
    var isEnabled = false
        private set
    var isStarted = false
        private set

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun start() {
        isStarted = true
    }

    fun dispose() {
        isStarted = false
    }
}
