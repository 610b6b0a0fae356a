/*
 * Runs RemoteConfigLoadTask against the defaults XML twice: once with a local HTTP server serving
 * overrides, and once with no download address. load resets the shared config's loaded flag,
 * starts the task, runs the main looper until the task finishes, and requires the config to be
 * loaded again. Each test then checks which values came from the download and which from the
 * defaults.
 */
package yo.lib.mp.model

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import p5.DefaultsXmlLocator
import yo.app.R
import yo.core.options.Options

@RunWith(RobolectricTestRunner::class)
class RemoteConfigLoadTaskTest {
    private fun load() {
        val config = YoModel.remoteConfig
        // Clearing isLoaded first makes the final assertion prove that this task loaded the
        // config, not app startup.
        config.isLoaded = false
        val task = RemoteConfigLoadTask(DefaultsXmlLocator(RuntimeEnvironment.getApplication(), R.xml.remote_config_defaults))
        task.start()
        waitUntil { task.isFinished }
        assertTrue(config.isLoaded)
    }

    @Test
    fun loadsDefaultsThenDownloadOverridesThem() {
        // Port 0 binds any free port, and the config URL is built from the port actually bound.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/config") { e ->
            val body = """{"five_star_trick":"true","psi_display_timeout_sec":"60"}""".toByteArray()
            e.sendResponseHeaders(200, body.size.toLong())
            e.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            Options.edit { putString("remoteConfigUrl", "http://127.0.0.1:${server.address.port}/config") }
            assertTrue(YoModel.remoteConfig.isDownloadRequired)
            load()
            val config = YoModel.remoteConfig
            assertTrue(config.wasDownloaded)
            assertTrue(config.getBoolean("five_star_trick"))
            assertEquals(60L, config.getLongParameter("psi_display_timeout_sec"))
            // A key the response leaves out keeps its default value.
            assertEquals("demo-banner-yandex", config.requireString("yandex_banner_id"))
            assertFalse(config.isDownloadRequired)
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave its port
            // bound.
            server.stop(0)
        }
    }

    @Test
    fun withoutDownloadAddressOnlyDefaultsLoad() {
        load()
        val config = YoModel.remoteConfig
        assertFalse(config.wasDownloaded)
        assertFalse(config.getBoolean("five_star_trick"))
        assertEquals(3600L, config.getLongParameter("psi_display_timeout_sec"))
    }
}
