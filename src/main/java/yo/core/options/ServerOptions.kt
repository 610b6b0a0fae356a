/*
 * Server options: the weather host the user picked (null = automatic) and, for this machine, the
 * weather server URL that replaces the automatic choice (the "weatherServerUrl" preference, or
 * the yo.weatherServer system property). With both set, the picked host is reached at the local
 * server's scheme and port (build/hosts makes the weather hosts this machine).
 */
package yo.core.options

object ServerOptions {
    private var storedServer by stringPref("server", null)
    private var storedWeatherServerUrl by stringPref("weatherServerUrl", null)

    fun getServer(): String? = storedServer

    fun setServer(host: String?) {
        storedServer = host
    }

    /** Base URL of the weather server, without a closing slash: the local setting first, else the picked or default host. */
    fun getWeatherServerUrl(): String {
        val server = storedServer
        val local = (storedWeatherServerUrl ?: System.getProperty("yo.weatherServer") ?: return "https://${server ?: DEFAULT_HOST}").trimEnd('/')
        if (server == null) return local
        val uri = java.net.URI(local)
        return java.net.URI(uri.scheme, null, server, uri.port, uri.path, null, null).toString()
    }

    fun setWeatherServerUrl(url: String?) {
        storedWeatherServerUrl = url
    }

    const val DEFAULT_HOST = "weatherhost.example"
}
