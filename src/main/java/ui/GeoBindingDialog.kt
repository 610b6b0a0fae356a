/*
 * The location binding dialog of the landscape card: the locations to bind the landscape to, the
 * selected one checked; a tap selects it and closes the dialog.
 */
package ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import cardmodel.LocationBinding

class GeoBindingDialog(private val locationInfo: LocationBinding, private val context: Context) {
    var cancelable = true

    fun create(): Dialog {
        val items = locationInfo.items
        val checked = items.indexOfFirst { it.id == locationInfo.selectedId.value }
        return AlertDialog.Builder(context)
            .setTitle(locationInfo.title)
            .setCancelable(cancelable)
            .setSingleChoiceItems(items.map { it.label }.toTypedArray(), checked) { dialog, which ->
                locationInfo.selectedId.value = items[which].id
                dialog.dismiss()
            }
            .create()
    }
}
