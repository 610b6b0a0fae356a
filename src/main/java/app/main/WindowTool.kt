/*
 * A window tool the overflow menu reaches that this build has as a plain dialog (the store shots,
 * the video capture): opening it shows its title and what it works on, the shown landscape.
 */
package app.main

import android.app.AlertDialog
import i18n.StringUtils as I18n

class WindowTool(private val window: MainWindow, private val title: String) {
    fun open() {
        val landscape = window.glView.scene.landscapeHost.landscape.info.id
        AlertDialog.Builder(window.activity)
            .setTitle(I18n.translate(title))
            .setMessage(I18n.translate("Landscape") + ": " + landscape)
            .show()
    }

    fun start() = open()
}
