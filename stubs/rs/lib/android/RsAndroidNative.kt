/*
 * Stand-in for the engine library's native loader: loads the engine's native library and answers
 * false where the host has none (as under Robolectric).
 */
package rs.lib.android

import android.content.Context

object RsAndroidNative {
    fun load(context: Context): Boolean = try {
        System.loadLibrary("rslib")
        true
    } catch (e: UnsatisfiedLinkError) {
        false
    }
}
