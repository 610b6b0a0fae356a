/*
 * Debug support of a window in debug builds: started once the landscape is loaded, it opens the
 * debug panel.
 */
package debug

import app.window.AndroidWindow

class DebugController(private val window: AndroidWindow) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun openPanel() = window.requireDebugPanel().open()
}
