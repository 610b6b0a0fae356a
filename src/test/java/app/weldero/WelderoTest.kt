/*
 * Puts a MovieClip into a container in place of the child named "sock_mc" by building a Weldero
 * around the container. Then checks that the clip's playing state follows the wind speed, sway
 * enabling and dispose.
 */
package app.weldero

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.SubTexture

@RunWith(RobolectricTestRunner::class)
class WelderoTest {
    @Test
    fun replacesTheSockAndFluttersWithWind() {
        val container = Container()
        container.addChild(DisplayObject())
        container.addChild(DisplayObject().apply { name = "sock_mc" })
        container.addChild(DisplayObject())
        val sock = MovieClip(SubTexture(8f, 8f))
        val weldero = Weldero(container, sock)

        // The clip takes index 1 of the named child and its name, and the child count stays at 3.
        assertSame(sock, container.getChildren()[1])
        assertSame(sock, container.getChildByNameOrNull("sock_mc"))
        assertEquals(3, container.getChildren().size)
        // No wind: nothing to swing, so no flutter; at rest the sock hangs at 90 degrees.
        assertFalse(sock.isPlaying())
        // π/2 radians is 90 degrees.
        assertEquals((Math.PI / 2).toFloat(), sock.rotation, 1e-6f)

        weldero.setWindSpeed(10f)
        assertTrue(sock.isPlaying())
        // NaN wind leaves the clip playing, as the last valid speed did.
        weldero.setWindSpeed(Float.NaN)
        assertTrue(sock.isPlaying())
        weldero.setSwayEnabled(false)
        assertFalse(sock.isPlaying())

        // dispose stops the clip even though sway is already off.
        weldero.dispose()
        assertFalse(sock.isPlaying())
    }
}
