/*
 * A Bundle from a map of plain values (strings, numbers, booleans); other values are skipped.
 */
package util

import android.os.Bundle

object BundleUtils {
    fun fromMap(map: Map<String, Any?>): Bundle {
        val bundle = Bundle()
        for ((key, value) in map) {
            when (value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                null -> bundle.putString(key, null)
            }
        }
        return bundle
    }
}
