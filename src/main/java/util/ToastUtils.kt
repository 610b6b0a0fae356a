/*
 * A toast kind of the view models (0 short, 1 long) as a Toast duration.
 */
package util

import android.widget.Toast

object ToastUtils {
    fun toDuration(kind: Int): Int = if (kind == 1) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
