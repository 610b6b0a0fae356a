/*
 * User-facing strings: translate gives the text in the app's language (the project ships English
 * only, so the English text itself), format fills "{0}", "{1}"... with the arguments.
 */
package i18n

object StringUtils {
    fun translate(text: String): String = text

    fun format(pattern: String, vararg args: Any?): String =
        args.foldIndexed(translate(pattern)) { i, s, arg -> s.replace("{$i}", arg.toString()) }

    fun getSettingsTitle(): String = translate("Settings")
}
