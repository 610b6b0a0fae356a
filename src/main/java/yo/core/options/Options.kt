/*
 * The app's options, kept in the default shared preferences of the Application so that they
 * survive restarts. Options is the root: typed preference delegates used by every options object,
 * a change signal dispatched after each write, and the guide records (alarm clock, payment
 * reminder) the guides read.
 */
package yo.core.options

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import appcore.ApplicationContextAccess
import rs.core.event.Signal
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object Options {
    val onChange = Signal<Any?>()

    val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(
            checkNotNull(ApplicationContextAccess.application) { "Application is not created" })

    fun edit(block: SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(block).apply()
        onChange.dispatch(null)
    }

    fun putInt(key: String, value: Int) = edit { putInt(key, value) }

    fun putLong(key: String, value: Long) = edit { putLong(key, value) }

    fun markShown(id: String) = putLong("shown_$id", System.currentTimeMillis())

    fun isShown(id: String): Boolean = prefs.contains("shown_$id")

    fun setRuSubscriptionOfferSeen(value: Boolean) = edit { putBoolean("ruSubscriptionOfferSeen", value) }

    fun isRuSubscriptionOfferSeen(): Boolean = prefs.getBoolean("ruSubscriptionOfferSeen", false)

    private val alarmClock = ShownRecord("alarmClock")

    fun getAlarmClock(): ShownRecord = alarmClock

    val paymentIsBackRu = PaymentIsBackRecord()

    /** When a one-time prompt was last shown (0 = never). */
    open class ShownRecord(prefix: String) {
        var lastShown by longPref("${prefix}_lastShown", 0L)
    }

    class PaymentIsBackRecord : ShownRecord("paymentIsBackRu") {
        var countdown by intPref("paymentIsBackRu_countdown", 0)
    }
}

/** A preference-backed property: reads the stored value or the default, writes through Options.edit. */
class Pref<T>(
    private val key: String,
    private val default: T,
    private val read: SharedPreferences.(String, T) -> T,
    private val write: SharedPreferences.Editor.(String, T) -> Unit,
) : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = Options.prefs.read(key, default)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = Options.edit { write(key, value) }
}

fun longPref(key: String, default: Long) = Pref(key, default, { k, d -> getLong(k, d) }, { k, v -> putLong(k, v) })

fun intPref(key: String, default: Int) = Pref(key, default, { k, d -> getInt(k, d) }, { k, v -> putInt(k, v) })

fun floatPref(key: String, default: Float) = Pref(key, default, { k, d -> getFloat(k, d) }, { k, v -> putFloat(k, v) })

fun boolPref(key: String, default: Boolean) = Pref(key, default, { k, d -> getBoolean(k, d) }, { k, v -> putBoolean(k, v) })

fun stringPref(key: String, default: String?) =
    Pref(key, default, { k, d -> getString(k, d) }, { k, v -> if (v == null) remove(k) else putString(k, v) })
