/*
 * A Bundle's entries as a map.
 */
package util

import android.os.Bundle

object BundleMaps {
    @Suppress("DEPRECATION")
    fun toMap(bundle: Bundle): Map<String, Any?> = bundle.keySet().associateWith { bundle.get(it) }
}
