/*
 * A dialog listing a menu's entries; a tap passes the entry's index on and closes it.
 */
package landscape

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.widget.ListAdapter

object ChoiceDialogs {
    fun create(activity: Activity, adapter: ListAdapter, onChoice: (Int) -> Unit): Dialog =
        AlertDialog.Builder(activity).setAdapter(adapter) { _, which -> onChoice(which) }.create()
}
