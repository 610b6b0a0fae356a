/*
 * Checks that application startup leaves YoModel loaded, with remote config defaults, an
 * initialized location manager and a free license. It also checks that sound volume and server
 * options set while MainActivity runs are still there after recreate().
 */
package yo.lib.mp.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.activity.MainActivity
import yo.core.options.ServerOptions
import yo.lib.mp.model.options.SoundOptions

@RunWith(RobolectricTestRunner::class)
class YoModelTest {
    @Test
    fun applicationLoadsTheModelWithRemoteConfigDefaults() {
        assertTrue(YoModel.remoteConfig.isLoaded)
        assertTrue(YoModel.locationManager.isInitialized())
        assertEquals(3600L, YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec"))
        assertTrue(YoModel.licenseManager.isFree)
    }

    @Test
    fun optionsSurviveActivityRestart() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        SoundOptions.volume = 0.25f
        ServerOptions.setServer("weatherhost-ru.example")
        // recreate() destroys and rebuilds the activity, and the values are then read back through
        // the same option objects.
        controller.recreate()
        assertEquals(0.25f, SoundOptions.volume)
        assertEquals("weatherhost-ru.example", ServerOptions.getServer())
    }
}
