/*
 * Popup helpers: setElevation gives a popup window its shadow depth (in pixels).
 */
package A6

import android.widget.PopupWindow

object PopupUtil {
    fun setElevation(popup: PopupWindow, elevation: Float) {
        popup.elevation = elevation
    }
}
