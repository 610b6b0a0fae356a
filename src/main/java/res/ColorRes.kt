/*
 * Colour resource ids shared by the app's screens.
 */
package res

import yo.app.R

object ColorRes {
    val accent = R.color.accent
}
