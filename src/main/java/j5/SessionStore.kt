/*
 * The ad session: the number of the app's current session (counted up once per process start and
 * kept in the options) and whether this session mixes ad providers, which the remote config key
 * "mixed_provider_session_period" sets: every n-th session does (absent or 0 = none).
 */
package j5

import yo.core.options.intPref
import yo.lib.mp.model.YoModel

object SessionStore {
    class Info(val number: Int)

    private var storedNumber by intPref("ads_sessionNumber", 0)
    private var current: Info? = null

    fun current(): Info = current ?: Info(storedNumber + 1).also { current = it }

    fun update(info: Info) {
        if (storedNumber != info.number) storedNumber = info.number
    }

    fun isMixedProviderSession(): Boolean {
        val period = YoModel.remoteConfig.getString("mixed_provider_session_period")?.toIntOrNull() ?: 0
        return period > 0 && current().number % period == 0
    }
}
