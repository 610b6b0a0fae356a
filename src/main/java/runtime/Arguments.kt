/*
 * A screen's arguments: required and optional strings read from its argument bundle.
 */
package runtime

import android.os.Bundle

class Arguments(private val bundle: Bundle) {
    fun getString(key: String): String = checkNotNull(bundle.getString(key)) { "no argument $key" }

    fun getOptionalString(key: String): String? = bundle.getString(key)
}
