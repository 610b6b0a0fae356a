/*
 * Checks that parts an arena adds in its initialize hook become attached when a landscape view
 * initialises and attaches that arena. It also checks that an auto-playing clip among those parts
 * plays only while the landscape plays.
 */
package app.level

import app.water.WaterField
import appcontext.ResourceLoader
import arena.script.Arena
import clip.GarlandClip
import landscape.LandscapeView2
import landscape.NavGraph
import navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.gl.landscape.context.LandscapeContext

@RunWith(RobolectricTestRunner::class)
class VillagePartsTest {
    @Test
    fun partsAddedByTheArenaJoinTheLandscapeAndFollowItsPlay() {
        val garland = GarlandClip("garland_mc")
        val water = WaterField()
        val arena = object : Arena() {
            override fun initialize() {
                garland.setDistance(1220f)
                garland.setAutoPlay(true)
                add(garland)
                add(water)
            }
        }
        val landscape = object : LandscapeView2("village") {
            override fun doInit() {
                arena.attach(this)
            }
        }
        // The context is set before init; by the time init returns, both parts must be attached
        // and the garland must keep the distance given in initialize.
        landscape.context = LandscapeContext(NavGraph(Navigation(), 0), ResourceLoader("test"))
        landscape.init()

        assertTrue(garland.isAttached && water.isAttached)
        assertEquals(1220f, garland.getDistance())
        // Auto-play alone does not start the garland: it stays stopped until the landscape's play
        // is switched on, and it stops again when play is switched off.
        assertFalse(garland.isPlaying)
        landscape.setPlay(true)
        assertTrue(garland.isPlaying)
        landscape.setPlay(false)
        assertFalse(garland.isPlaying)
    }
}
