/*
 * Text helpers: the plain text of styled text (HTML turned to spans), without the blank lines
 * that paragraphs leave at its ends.
 */
package app.text

import android.text.Spanned

object StringUtils {
    fun toPlainText(text: Spanned): String = text.toString().trim()
}
