/*
 * General app options: the version code the options were created with, one-time upgrade flags,
 * HUD visibility history, parallax, and the landscapes picked by the user.
 */
package yo.core.options

import appcore.ApplicationContextAccess

object GeneralOptions {
    private var storedDigestsDiscarded by boolPref("digestsDiscarded", false)
    private var storedRegionsUpgraded by boolPref("regionsUpgraded", false)
    private var storedHudShown by boolPref("hudShown", false)
    private var storedHudHidden by boolPref("hudHidden", false)
    private val hudHintSeen by boolPref("hudHintSeen", false)
    private val postSplashAdDisabled by boolPref("postSplashAdDisabled", false)
    private var storedLandscapeSelected by boolPref("landscapeSelected", false)
    private var storedVersionCode by longPref("versionCode", -1L)

    val parallax = Parallax()

    val recentNativeLandscapes = RecentLandscapes()

    /** The version code the options were first written by; the installed one until then. */
    fun getVersionCode(): Long {
        if (storedVersionCode == -1L) {
            val app = checkNotNull(ApplicationContextAccess.application)
            storedVersionCode = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        }
        return storedVersionCode
    }

    fun isDigestsDiscarded() = storedDigestsDiscarded
    fun setDigestsDiscarded(value: Boolean) { storedDigestsDiscarded = value }
    fun isRegionsUpgraded() = storedRegionsUpgraded
    fun setRegionsUpgraded(value: Boolean) { storedRegionsUpgraded = value }
    fun isHudHintSeen() = hudHintSeen
    fun setHudShown(value: Boolean) { storedHudShown = value }
    fun setHudHidden(value: Boolean) { storedHudHidden = value }
    fun isPostSplashAdDisabled() = postSplashAdDisabled
    fun setLandscapeSelected(value: Boolean) { storedLandscapeSelected = value }

    class Parallax {
        var isEnabled by boolPref("parallax", true)
    }

    /** The last picked native landscape ids, newest first, at most MAX. */
    class RecentLandscapes {
        fun add(id: String) {
            val ids = listOf(id) + (Options.prefs.getString(KEY, "") ?: "").split(',').filter { it.isNotEmpty() && it != id }
            Options.edit { putString(KEY, ids.take(MAX).joinToString(",")) }
        }

        companion object {
            private const val KEY = "recentNativeLandscapes"
            private const val MAX = 10
        }
    }
}
