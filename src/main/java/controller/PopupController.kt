/*
 * A window's popups: the one open now; a back press closes it.
 */
package controller

open class PopupController {
    var currentPopup: Any? = null

    /** Closes the open popup; false when none is open. */
    fun handleBack(): Boolean {
        if (currentPopup == null) return false
        currentPopup = null
        return true
    }
}
