/*
 * Configures a satellite actor that uses the pig prefix, loops the first "loop_" animation at
 * scale 2.5 and tints its glow sprites after loading.
 */
package app.pig

import creature.LevelActor
import app.util.AnimationNames
import app.level.VillageArena

class SatelliteActor(arena: VillageArena): LevelActor(arena) {
    companion object {
        val loopNames = AnimationNames.numbered("loop_", 2, 1)
        /**
         * (1 until 5) yields glow_1 to glow_4; the array is built lazily on first use.
         */
        private val glowNames: Array<String> by lazy {
            (1 until 5).map { "glow_$it"}.toTypedArray()
        }
    }

    init {
        name = "satellite"
        currentAnimation = "pig"
        defaultPrefix = "pig"
        gaitAliases = arrayOf("satellite.skel")
        setLoopAnimation(loopNames[0])
        scale = 2.5f
    }

    override fun onLoaded() {
        super.onLoaded()
        applyLightTint(glowNames)
    }


}
