/*
 * Starts a local TileServer with user radar and password secret, and points RadarTileClient at it
 * through system properties. It then loads one tile and checks that the tile decodes as a bitmap
 * 256 pixels wide. The properties are set when the server is created, before any client exists,
 * and they are cleared along with the server's stop after each test.
 */
package yo.lib.mp.model.radar

import android.graphics.Bitmap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.radar.TileServer
import yo.lib.mp.model.waitUntil

@RunWith(RobolectricTestRunner::class)
class RadarTileClientTest {
    /**
     * Port 0 lets the system pick a free port, which is read back from address.port for the URL.
     */
    private val server = TileServer.start(0, "radar", "secret").also {
        System.setProperty("yo.radarServer", "http://127.0.0.1:${it.address.port}/")
        System.setProperty("yo.radarUser", "radar")
        System.setProperty("yo.radarPassword", "secret")
    }

    @After
    fun stop() {
        server.stop(0)
        listOf("yo.radarServer", "yo.radarUser", "yo.radarPassword").forEach { System.clearProperty(it) }
    }

    @Test
    fun authorizesAndLoadsATile() {
        var tile: Bitmap? = null
        var done = false
        RadarTileClient().loadTile(3, 4, 2, "202406011200", 7) { tile = it; done = true }
        // The tile arrives through the callback, so the test polls done before it reads the
        // bitmap.
        waitUntil { done }
        assertEquals(256, tile!!.width)
    }
}
