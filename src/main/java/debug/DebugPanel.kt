/*
 * The debug panel: offers the activity ids of the shown landscape's dispatcher (the village's) and
 * passes the chosen one to its dispatchAction.
 */
package debug

import android.app.AlertDialog
import app.window.AndroidWindow
import app.window2.AppWindow

class DebugPanel(private val window: AppWindow) {
    /** What the panel drives: the landscape's activity dispatcher (the village arena). */
    interface Target {
        val activityIds: List<String>

        fun dispatchAction(id: String)
    }

    val target: Target?
        get() = window.glView.scene.landscape.content as? Target

    fun open() {
        val target = target ?: return
        val ids = target.activityIds
        val context = (window as AndroidWindow).activity
        AlertDialog.Builder(context)
            .setTitle("Debug")
            .setItems(ids.toTypedArray()) { _, which -> target.dispatchAction(ids[which]) }
            .show()
    }
}
