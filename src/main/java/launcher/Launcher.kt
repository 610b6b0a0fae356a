/*
 * The home-screen theme a widget is drawn against: its background colour and alpha, whether it is
 * dark, and which widget theme is chosen.
 */
package launcher

import yo.widget.WidgetTheme

class Launcher {
    @JvmField
    var backgroundColor = 0
    @JvmField
    var backgroundAlpha = 1f
    @JvmField
    var darkTheme = false
    @JvmField
    var theme = WidgetTheme.Kind.THEME_LIGHT
}
