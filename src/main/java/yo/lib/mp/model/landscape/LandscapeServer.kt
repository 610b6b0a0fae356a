/*
 * Addresses of the landscape server: its base URL (a setting, "landscapeServerUrl") and the short
 * id a landscape is published under there.
 */
package yo.lib.mp.model.landscape

import yo.core.options.Options

object LandscapeServer {
    fun getLandscapeBaseUrl(): String =
        Options.prefs.getString("landscapeServerUrl", null) ?: System.getProperty("yo.landscapeServer") ?: "https://landscape.example/l"

    /** The short id of a native id, or the last path segment of a landscape URL. */
    fun getShortId(id: String): String =
        if (NativeLandscapeIds.isNative(id)) NativeLandscapeIds.findShortId(id) else id.trimEnd('/').substringAfterLast('/')
}
