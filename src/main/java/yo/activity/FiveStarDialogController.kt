/*
 * The rate prompt the overflow menu's rate item shows when the remote config asks for it: a
 * dialog whose Rate button opens the app's store page.
 */
package yo.activity

import android.app.AlertDialog
import i18n.StringUtils as I18n

class FiveStarDialogController(private val fragment: MainFragment) {
    fun show() {
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(I18n.translate("Rate the app"))
            .setMessage(I18n.translate("Do you like the app? Give it five stars!"))
            .setPositiveButton(I18n.translate("Rate")) { _, _ -> fragment.rateApp() }
            .setNegativeButton(I18n.translate("Later"), null)
            .show()
    }
}
