/*
 * Remote config: values from the shipped defaults, overridden by a downloaded JSON object of the
 * same keys once one has been downloaded (kept in the options for later starts). Loading the
 * defaults and downloading are tasks; RemoteConfigLoadTask runs both. The download address is a
 * setting ("remoteConfigUrl", or the yo.remoteConfig system property); without one, nothing is
 * downloaded.
 */
package yo.lib.mp.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.core.json.JsonDownloadTask
import rs.core.task.BackgroundTask
import yo.core.options.Options
import yo.core.options.longPref
import yo.core.options.stringPref

class RemoteConfig {
    @Volatile
    var isLoaded = false
    val service = RemoteConfigService(this)
    @Volatile
    private var defaults: Map<String, String> = emptyMap()
    private var downloadedJson by stringPref("remoteConfig_json", null)
    private var downloadTime by longPref("remoteConfig_downloadTime", 0L)

    val downloadUrl: String?
        get() = Options.prefs.getString("remoteConfigUrl", null) ?: System.getProperty("yo.remoteConfig")

    val wasDownloaded: Boolean
        get() = downloadTime != 0L

    /** A download address is set and the last download is older than DOWNLOAD_INTERVAL_MS. */
    val isDownloadRequired: Boolean
        get() = downloadUrl != null && System.currentTimeMillis() - downloadTime > DOWNLOAD_INTERVAL_MS

    /** Downloads the config from downloadUrl and keeps it. */
    fun createDownloadTask(): BackgroundTask {
        val task = JsonDownloadTask(checkNotNull(downloadUrl) { "no remote config address" })
        task.onFinishSignal.add { if (task.isSuccess) applyDownloaded(checkNotNull(task.responseText)) }
        return task
    }

    fun setDefaults(values: Map<String, String>) {
        defaults = values
    }

    /** Keeps a downloaded config; text must be a JSON object. */
    fun applyDownloaded(text: String) {
        check(Json.parseToJsonElement(text) is JsonObject) { "remote config is not a JSON object" }
        downloadedJson = text
        downloadTime = System.currentTimeMillis()
    }

    fun getString(key: String): String? {
        val downloaded = downloadedJson?.let { Json.parseToJsonElement(it) as JsonObject }
        val value = downloaded?.get(key)
        if (value is JsonPrimitive) return value.content
        if (value != null) return value.toString()
        return defaults[key]
    }

    fun requireString(key: String): String = checkNotNull(getString(key)) { "remote config has no $key" }

    fun getBoolean(key: String): Boolean = getString(key)?.toBoolean() ?: false

    fun getLongParameter(key: String): Long = requireString(key).toLong()

    /** How stale weather of kind ("current" or "forecast") may be when the user comes in; -1 = never download. */
    fun getWeatherDownloadOnUserEntranceTimeoutMs(kind: String): Long =
        getString("weather_entrance_timeout_${kind}_ms")?.toLongOrNull() ?: -1L

    fun toShowPostSplashInterstitial(): Boolean = getBoolean("post_splash_interstitial")

    companion object {
        const val DOWNLOAD_INTERVAL_MS = 12 * 3600 * 1000L
    }
}
