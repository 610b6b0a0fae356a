/*
 * Landscape editing in a window: editPage opens one edit page (horizon, pan, sky edge) for a
 * landscape (the selected one unless given); while open, the window syncs that landscape. Back
 * closes the page and calls back with (saved, landscapeId).
 */
package yo.lib.mp.window.edit

import app.window2.AppWindow
import yo.lib.mp.model.YoModel

class EditLandscapeController(val window: AppWindow) {
    class Page(val name: String)

    val horizonPage = Page("horizon")
    val panPage = Page("pan")
    val skyEdgePage = Page("skyEdge")
    var page: Page? = null
        private set
    var openedLandscapeId: String? = null
        private set
    private var callback: ((Boolean, String?) -> Unit)? = null

    val isOpen: Boolean
        get() = page != null
    val isRunning: Boolean
        get() = isOpen

    fun editPage(page: Page, landscapeId: String? = null, callback: (Boolean, String?) -> Unit) {
        this.page = page
        openedLandscapeId = landscapeId ?: YoModel.landscapeManager.selectedLandscapeId
        this.callback = callback
    }

    /** Closes the open page unsaved; false when none is open. */
    fun onBackAction(): Boolean {
        if (!isOpen) return false
        val id = openedLandscapeId
        val cb = callback
        dispose()
        cb?.invoke(false, id)
        return true
    }

    fun dispose() {
        page = null
        openedLandscapeId = null
        callback = null
    }
}
