/*
 * A drawable resource tinted with one color (a fresh copy, so other users of it stay untinted).
 */
package util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object DrawableUtils {
    fun createTinted(context: Context, resId: Int, color: Int): Drawable? =
        ContextCompat.getDrawable(context, resId)?.mutate()?.also { it.setTint(color) }
}
