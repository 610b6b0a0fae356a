/*
 * Density-independent pixels to pixels for a context's display.
 */
package ui

import android.content.Context

object Dp {
    fun toPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
