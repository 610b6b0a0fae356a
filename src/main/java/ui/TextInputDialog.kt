/*
 * A dialog that asks for one line of text (title, hint, initial text, maximum length): OK hands
 * the trimmed text to onSubmit (OK is off while the text is blank), Cancel or dismissing calls
 * onCancel.
 */
package ui

import android.app.Activity
import android.app.AlertDialog
import android.text.InputFilter
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import i18n.StringUtils

class TextInputDialog(private val activity: Activity) {
    var onCancel: (() -> Unit)? = null
    var onSubmit: ((String) -> Unit)? = null

    fun create(title: String, hint: String, initialValue: String, maxLength: Int): AlertDialog {
        val input = EditText(activity)
        input.hint = hint
        input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        input.setText(initialValue)
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(StringUtils.translate("OK")) { _, _ ->
                val text = input.text.toString().trim()
                if (text.isNotEmpty()) onSubmit?.invoke(text) else onCancel?.invoke()
            }
            .setNegativeButton(StringUtils.translate("Cancel")) { _, _ -> onCancel?.invoke() }
            .setOnCancelListener { onCancel?.invoke() }
            .create()
            .apply {
                setOnShowListener {
                    val ok = getButton(AlertDialog.BUTTON_POSITIVE)
                    ok.isEnabled = input.text.isNotBlank()
                    input.doAfterTextChanged { ok.isEnabled = !it.isNullOrBlank() }
                }
            }
    }
}
