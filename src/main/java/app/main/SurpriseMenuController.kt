/*
 * The overflow menu's surprise button: lists the surprises the shown landscape's manifest offers
 * and plays the chosen one; a landscape without surprises says so.
 */
package app.main

import android.app.AlertDialog
import i18n.StringUtils as I18n

class SurpriseMenuController(private val menu: OverflowMenuController) {
    fun start() {
        val info = menu.fragment.win.glView.scene.landscapeHost.landscape.info
        val surprises = if (info.hasManifest) info.manifest.surpriseMenuUi?.children.orEmpty() else emptyList()
        val dialog = AlertDialog.Builder(menu.activity).setTitle(I18n.translate("Surprise"))
        if (surprises.isEmpty()) {
            dialog.setMessage(I18n.translate("No surprises here"))
        } else {
            val labels = surprises.map { listOfNotNull(it.emoji, it.label).joinToString(" ") }.toTypedArray()
            dialog.setItems(labels) { _, which -> menu.fragment.win.playSurprise(surprises[which].id) }
        }
        dialog.show()
    }
}
