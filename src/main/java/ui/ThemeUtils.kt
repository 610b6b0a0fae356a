/*
 * A color that a theme attribute names in the context's theme (black when the theme lacks it).
 */
package ui

import android.content.Context
import android.graphics.Color

object ThemeUtils {
    fun resolveColor(context: Context, attr: Int): Int {
        val a = context.obtainStyledAttributes(intArrayOf(attr))
        try {
            return a.getColor(0, Color.BLACK)
        } finally {
            a.recycle()
        }
    }
}
