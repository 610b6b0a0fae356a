/*
 * User-facing strings: translate gives the text in the app's language (the project ships English
 * only, so the English text itself), format fills "{0}", "{1}"... with the arguments. localize and
 * localizeFormat are translate and format under the names the guides use; the offer texts are the
 * unlock panel's.
 */
package i18n

object StringUtils {
    fun localize(text: String): String = translate(text)

    fun localizeFormat(pattern: String, vararg args: Any?): String = format(pattern, *args)

    /** The name of the settings screen where the alarm clock's notifications are turned on. */
    fun alarmSettingsName(): String = translate("Notification Settings")

    fun translate(text: String): String = text

    fun format(pattern: String, vararg args: Any?): String =
        args.foldIndexed(translate(pattern)) { i, s, arg -> s.replace("{$i}", arg.toString()) }

    fun getSettingsTitle(): String = translate("Settings")

    /** 3: one landscape for a video; others: the full version. */
    fun getOfferText(kind: Int): String =
        translate(if (kind == 3) "Watch a short video to try this landscape" else "Unlock all landscapes with the full version")

    fun getWatchVideoText(): String = translate("Watch video")
}
