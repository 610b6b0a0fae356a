/*
 * The overflow menu's debug menu: a list that opens the debug panel, the weather-server chooser,
 * or one of the TestController's actions.
 */
package app.main

import android.app.AlertDialog
import i18n.StringUtils as I18n

class DebugMenuController(private val menu: OverflowMenuController) {
    fun open() {
        val fragment = menu.fragment
        val tests = fragment.getTestController()
        val actions = linkedMapOf<String, () -> Unit>(
            "Debug panel" to { fragment.win.requireDebugPanel().open() },
            "Server" to { ServerChooser.show2(menu.activity) },
            "Sign-in test" to tests::runSignInTest,
            "Guide test mode" to tests::enableGuideMode,
            "Store page" to tests::openAppStore,
            "Landscape link" to tests::openLandscapeLink,
            "Scroll to landscape" to tests::openScrollToLandscape,
        )
        val labels = actions.keys.map { I18n.translate(it) }.toTypedArray()
        AlertDialog.Builder(menu.activity)
            .setTitle(I18n.translate("Debug"))
            .setItems(labels) { _, which -> actions.values.elementAt(which)() }
            .show()
    }
}
