/*
 * Plays a self-rescheduling chain of farm-animal sounds. Each DelayedTask plays one weighted
 * random sound with a random volume and pan, then schedules the next. update() picks a delay scale
 * from the sun elevation and restarts the chain only when that scale changes. After a hen sound a
 * quiet state may start, and then the next sound is a hen with a short delay.
 */
package landscape.audio

import sound.SoundNames
import app.util.IdSource
import util.WeightedRandom
import timer.DelayedTask
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundPlayer

/**
 * Ambient sounds like hen, rooster, goat.
 */
class AmbientSoundPlayer(soundContext: SoundContext) : SoundPlayer(soundContext) {

    /**
     * NaN until the first update; it scales the random delay between sounds.
     */
    private var windLevel = Float.NaN
    /**
     * The pending task, kept so update() can cancel it before starting a new chain.
     */
    private var currentSound: DelayedTask? = null
    private var quiet = false

    class SoundSpec(val name: String, val volume: Float = 1f)

    private fun scheduleSound() {
        val stream = IdSource
        /**
         * Volume factor in the range 0.4 to 1.
         */
        val volume = 0.4f + 0.6f * stream.nextFloat()
        val elevation = soundContext.sunElevation
        /**
         * The rooster weight is 2 in the morning with elevation strictly between 0 and 5, 0 at or
         * below the horizon, and 0.2 otherwise.
         */
        val roosterWeight = when {
            soundContext.isMorning && elevation > 0 && elevation < 5 -> 2f
            elevation <= 0 -> 0f
            else -> 0.2f
        }
        val henSound = SoundSpec(SoundNames.pick(LandscapeSoundManager.henSounds))

        val sound = if (quiet) {
            henSound
        } else {
            val goatBase = if (elevation > 0) 0.1f else 0f
            // Below the horizon the hen, rooster and goat weights are all 0, so only the moo has a
            // nonzero weight.
            val characters = arrayOf(
                (if (elevation > 0) 0.5f else 0f) to henSound,
                0.2f to SoundSpec(SoundNames.pick(LandscapeSoundManager.mooSounds)),
                roosterWeight to SoundSpec(SoundNames.pick(LandscapeSoundManager.roosterSounds), 0.1f),
                goatBase to SoundSpec(LandscapeSoundManager.goatSoundPath)
            )
            WeightedRandom(*characters).pick()
        }

        /**
         * Compared by reference, so quiet can start only when the hen instance itself was picked,
         * with a 50% chance.
         */
        quiet = sound == henSound && stream.nextFloat() < 0.5f

        val delayScale = if (quiet) 1f else windLevel

        /**
         * For example, windLevel 20 and nextFloat 0.5 give a delay of 10000, while quiet gives at
         * most 1000.
         */
        val delay = (delayScale * 1000 * stream.nextFloat()).toLong()
        val task = object : DelayedTask(delay) {
            override fun run(isCancelled: Boolean) {
                currentSound = null
                if (isCancelled) return
                val pan = SoundNames.randomFloat(-1f, 1f)

                pool.play(sound.name, volume * sound.volume, pan, 0)
                // Rescheduling from inside the task keeps exactly one pending sound in the chain.
                scheduleSound()
            }
        }
        soundContext.getTimer().schedule(task)
        currentSound = task
    }

    override fun update() {
        // 200 below the horizon and 20 otherwise, so sounds are sparser at night.
        val nextWindLevel = if (soundContext.sunElevation < 0) 200f else 20f

        if (windLevel == nextWindLevel) {
            return
        }

        windLevel = nextWindLevel
        // The pending sound is cancelled first so two chains never run at once.
        currentSound?.let { soundContext.getTimer().cancel(it) }

        // nextWindLevel is always 20 or 200, so this check always passes here.
        if (!windLevel.isNaN()) {
            scheduleSound()
        }

    }

}
