/*
 * Drawable ids of the search list's general icons.
 */
package icons

import yo.app.R

object IconRes {
    @JvmField
    val target = R.drawable.ic_target
    @JvmField
    val recent = R.drawable.ic_recent
    @JvmField
    val airport = R.drawable.ic_airport
}
