/*
 * Display preferences read once from the default shared preferences when the system context is
 * initialized: compact hides the dividers and spacing of list rows.
 */
package app.context

import android.content.Context
import androidx.preference.PreferenceManager

object Prefs {
    var compact = false
        private set

    fun init(context: Context) {
        compact = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("compact", false)
    }
}
