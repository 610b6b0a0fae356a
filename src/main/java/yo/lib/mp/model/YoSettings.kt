/*
 * Free-form app settings (comment sign-in token, commenter, custom name...) kept in the options
 * store under a "settings_" prefix.
 */
package yo.lib.mp.model

import yo.core.options.Options

class YoSettings {
    fun getString(key: String, default: String?): String? = Options.prefs.getString(PREFIX + key, default)

    fun putString(key: String, value: String?) = Options.edit { putString(PREFIX + key, value) }

    fun putLong(key: String, value: Long) = Options.edit { putLong(PREFIX + key, value) }

    fun remove(key: String) = Options.edit { remove(PREFIX + key) }

    fun contains(key: String): Boolean = Options.prefs.contains(PREFIX + key)

    private companion object {
        const val PREFIX = "settings_"
    }
}
