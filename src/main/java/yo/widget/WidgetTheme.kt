/*
 * The widget themes a user can choose; a custom theme takes its colours from the launcher.
 */
package yo.widget

object WidgetTheme {
    enum class Kind { THEME_LIGHT, THEME_DARK, THEME_CUSTOM }
}
