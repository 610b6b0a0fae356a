/*
 * The display's base size: a fifth of the shorter screen side, in pixels.
 */
package display

import android.content.Context

object DisplayUtils {
    fun getBaseSize(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return minOf(metrics.widthPixels, metrics.heightPixels) / 5
    }
}
