/*
 * Base of the app's dialog fragments: the subclass builds its dialog in doCreateDialog.
 */
package ui

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment : DialogFragment() {
    abstract fun doCreateDialog(bundle: Bundle?): Dialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = doCreateDialog(savedInstanceState)
}
