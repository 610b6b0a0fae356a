/*
 * User-facing strings: translate gives the text in the app's language (the project ships English
 * only, so the English text itself), format fills "{0}", "{1}"... with the arguments. isRtl: the
 * default locale is written right to left.
 */
package i18n

import android.text.TextUtils
import android.view.View
import java.util.Locale

object StringUtils {
    val isRtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    fun translate(text: String): String = text

    fun format(pattern: String, vararg args: Any?): String =
        args.foldIndexed(translate(pattern)) { i, s, arg -> s.replace("{$i}", arg.toString()) }

    fun getSettingsTitle(): String = translate("Settings")
}
