/*
 * Server options: the weather host the user picked (null = automatic) and, for this machine, the
 * weather server URL that replaces the automatic choice (the "weatherServerUrl" preference, or
 * the yo.weatherServer system property).
 */
package yo.core.options

object ServerOptions {
    private var storedServer by stringPref("server", null)
    private var storedWeatherServerUrl by stringPref("weatherServerUrl", null)

    fun getServer(): String? = storedServer

    fun setServer(host: String?) {
        storedServer = host
    }

    /** Base URL of the weather server: the local setting first, else the picked or default host. */
    fun getWeatherServerUrl(): String =
        storedWeatherServerUrl ?: System.getProperty("yo.weatherServer") ?: "https://${storedServer ?: DEFAULT_HOST}"

    fun setWeatherServerUrl(url: String?) {
        storedWeatherServerUrl = url
    }

    const val DEFAULT_HOST = "weatherhost.example"
}
