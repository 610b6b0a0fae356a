/*
 * The landscape card's menu: the icon of each toolbar item, and the dialog that offers the view
 * model's choices.
 */
package cardmenu

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import yo.app.R

object CardMenuHelper {
    const val ID_SURPRISE = 2
    const val ID_SHARE = 16

    fun getIconRes(id: Int): Int = when (id) {
        ID_SHARE -> R.drawable.ic_share
        ID_SURPRISE -> R.drawable.ic_surprise
        else -> R.drawable.ic_card_menu
    }

    fun createChoiceDialog(activity: Activity, options: List<String>, onChoice: (Int) -> Unit): Dialog =
        AlertDialog.Builder(activity).setItems(options.toTypedArray()) { _, which -> onChoice(which) }.create()
}
