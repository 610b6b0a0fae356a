/*
 * Declares a static composition local of o_2, exposed through a(); reading it where none is
 * provided throws IllegalStateException.
 */
@file:JvmName("g_2")

package f0

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

private val a: ProvidableCompositionLocal<o_2> = staticCompositionLocalOf {
    throw IllegalStateException("CompositionLocal LocalUiMediaScope not present")
}

fun a(): ProvidableCompositionLocal<o_2> {
    return a
}
