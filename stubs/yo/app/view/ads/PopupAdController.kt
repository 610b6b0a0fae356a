/*
 * Stand-in for a window's popup ads: started with the window, asked to show on entry, and the
 * app's own interstitial after a splash. Nothing is drawn: each show is counted and closes at once
 * (onClose runs).
 */
package yo.app.view.ads

import app.window.AndroidWindow

class PopupAdController(val window: AndroidWindow) {
    var isStarted = false
        private set
    var showCount = 0
        private set

    fun start() {
        isStarted = true
    }

    fun requestShow() {
        if (isStarted) showCount++
    }

    fun showYoInterstitial(onClose: () -> Unit) {
        showCount++
        onClose()
    }

    fun dispose() {
        isStarted = false
    }
}
