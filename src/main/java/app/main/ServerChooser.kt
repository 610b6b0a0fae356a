/*
 * Shows a single-choice dialog for the weather server. The first entry means automatic, and any
 * other entry picks that host; the choice is saved in ServerOptions and the dialog closes right
 * away.
 */
package app.main

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import i18n.StringUtils as I18n

import rs.core.MpLogger

import yo.core.options.ServerOptions
import yo.lib.mp.model.YoModel

object ServerChooser {
    /**
     * Index 0 is the translated Auto label, so it is stored as null instead of as its text.
     */
    private fun onServerSelected(servers: List<String>, dialog: DialogInterface, item: Int) {
        val server = servers[item]
        ServerOptions.setServer(if (item == 0) null else server)
        dialog.dismiss()
    }

    fun show2(context: Context) {
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(I18n.translate("Server"))
        val servers: MutableList<String> = arrayListOf(
            I18n.translate("Auto"),
            "weatherhost.example"
        )
        // The extra host is offered only when the license manager estimates a Russia account or
        // MpLogger.rd is set.
        if (YoModel.licenseManager.isRussiaAccountEstimation || MpLogger.rd) {
            servers.add("weatherhost-ru.example")
        }
        // A saved server that is not in the list, null included, gives -1, so Auto at index 0 is
        // checked.
        val selection = servers.indexOf(ServerOptions.getServer())
        val checkedItem = if (selection == -1) 0 else selection
        dialog.setSingleChoiceItems(servers.toTypedArray(), checkedItem) { dialog1: DialogInterface, item: Int -> onServerSelected(servers, dialog1, item) }
        dialog.create().show()
    }
}
