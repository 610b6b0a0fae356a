/*
 * Runs grandpa's bike ride as an outer script plus a background session for each play. The outer
 * script starts on the road facing a random way. After each session, a callback toggles road and
 * backyard and reverses direction for the next pass. The session mounts the bike, picks a weighted
 * gait and rides off scene. On each tick it may play one trick once grandpa nears the screen,
 * rings bells periodically and sets the loop volume from the gait. Finishing the session restores
 * walk gait, vehicle and bounds and stops the loop.
 */
package grandpa

import walk.Gait
import geom.Direction
import util.WeightedRandom
import sound.Sound
import sound.SoundFactory
import spot.Spot
import util.NameUtil as NameList
import app.level.VillageArena
import app.level.VillageScript
import walk.WalkCommand
import kotlin.random.Random

/**
 * Grandpa rides bike
 */
class GrandpaBikeRide : VillageScript("grandpa_bike_ride") {

    companion object {
        /**
         * The weights 0.5, 0.25 and 0.25 pick among the plain, fast and wheelie gaits. These gait
         * instances are shared by every session and carry the speed and speedFactor used later.
         */
        private val gaitChooser = WeightedRandom(
            0.5f to RideGait("bike/riding").also { it.setSpeed(400f) } ,
            0.25f to RideGait("bike/riding_fast").also { it.setSpeed(600f); it.speedFactor = 2f },
            0.25f to RideGait("bike/wheelie").also { it.setSpeed(800f); it.speedFactor = 2f }
        )
        
        private val bellSounds = NameList.sequence("core/bike_bell_", 2, 1)
        /**
         * This is the bell interval in milliseconds: random draws from 200 to 5000 inclusive.
         */
        private val trackDelayRange = LongRange(200L, 5000L)
    }

    class RideGait(name: String) : Gait(name) {
        /**
         * This scales the 0.25 base loop volume, giving 0.25 for plain riding and 0.5 for fast or
         * wheelie.
         */
        var speedFactor = 1f

        init {
            // The gait has no parent, and its name doubles as its animation name, which doTick
            // matches when choosing a trick.
            setParent(null)
            setAnimationName(name)
        }
    }

    inner class RideSession() : GrandpaBase("grandpa_bike_ride_session") {

        private lateinit var soundLoop: Sound
        private var nextBellTime = 0L
        /**
         * -1 means no trick is pending. Otherwise it holds the milliseconds left before the chosen
         * trick plays.
         */
        private var trackTimer = -1L
        /**
         * Set once grandpa is near the screen, so each session makes at most one trick roll.
         */
        private var trackPlaced = false
        private lateinit var bodyAnimName: String
        /**
         * When false, doStart shifts grandpa 1000 units against his direction before he rides out.
         */
        private var startBehind = false

        init {
            setBackground(true)
        }

        override fun doFinish() {
            man.gaitName = "walk"
            man.setVehicle(null)
            man.bounds.assign(man.getDefaultBounds())
            soundLoop.stop()
        }

        override fun doPlayChange(playing: Boolean) {
            // soundLoop is lateinit and created in doStart, so it is touched only after start.
            if (isStarted()) {
                updateLoopVolume()
            }
        }

        override fun doStart() {
            // The first bell is due 200 to 5000 ms after start.
            nextBellTime = timeMs() + trackDelayRange.random(Random)
            man.setMaxSpeed(1000f)
            soundLoop = SoundFactory.create(gameContext.context.soundManager, "village/old_bicycle_loop.ogg")
            soundLoop.play()
            updateLoopVolume()
            if (!man.isOnBike()) {
                man.mountBike()
            }
            // Every gait uses the bounds of the plain riding animation; doFinish restores the
            // defaults.
            man.bounds.assign(man.getBoundsForAnimation("bike/riding"))
            man.setGait(gaitChooser.pick())
            man.startRide()
            man.isVisible = true // (a scene before, as the ski's, may have left him hidden)
            if (!startBehind) {
                // With directionSign 1 and worldX 300, grandpa starts at -700.
                man.worldX -= 1000f * man.directionSign
            }
            val walkOut = WalkCommand()
            walkOut.setOffScene(true)
            addScript(walkOut)
            finishScene()
        }

        override fun doTick(millis: Long) {
            // Once grandpa is on screen, sometimes play a trick animation
            if (!trackPlaced && actor().viewRange().expand(300f).contains(actor().worldX)) {
                trackPlaced = true
                val r = Random
                // There is a 30% chance of a trick, which then depends on gait. For example, a
                // wheelie gives koza 60% of the time and hello otherwise. Any other gait name
                // throws.
                if (r.nextFloat() < 0.3f) {
                    val bodyAnimName: String = when (man.gaitName) {
                        "bike/wheelie" -> if (r.nextFloat() < 0.6f ) "bike/tracks/koza" else "bike/tracks/hello"
                        "bike/riding" -> if (r.nextFloat() < 0.4f) "bike/tracks/free_hand" else "bike/tracks/hello"
                        "bike/riding_fast" -> if (r.nextFloat() < 0.4f) "bike/tracks/koza" else "bike/tracks/hello"
                        else -> throw IllegalStateException("Unexpected gait=${man.gaitName}")
                    }
                    this.bodyAnimName = bodyAnimName
                    // Fast and wheelie tricks fire on the next tick that advances time; plain
                    // riding waits a random 0 to 499 ms.
                    this.trackTimer = 0
                    if (man.gaitName == "bike/riding") {
                        this.trackTimer = r.nextLong(500L)
                    }
                }
            }
            // The timer counts down by each tick's length. Once it drops below zero, the trick
            // plays once and the timer returns to -1.
            var trackTimer = this.trackTimer
            if (trackTimer != -1L) {
                trackTimer -= millis
                this.trackTimer = trackTimer
                if (trackTimer < 0) {
                    this.trackTimer = -1L
                    playTrackSound(bodyAnimName)
                }
            }

            val gait = man.getBaseGait() as RideGait
            // The volume is reapplied every tick from the current gait's speedFactor.
            soundPlayer().setVolume(soundLoop, 0.25f * gait.speedFactor)
            // Each ring picks a name from bellSounds and schedules the next ring 200 to 5000 ms
            // later.
            if (timeMs() > nextBellTime) {
                soundPlayer().play(bellSounds.random(Random))
                nextBellTime = timeMs() + trackDelayRange.random(Random)
            }
        }

        override fun canPlayWalkAnim(baseAnim: String): Boolean {
            return false
        }

        private fun playTrackSound(s: String) {
            // The trick plays on track 1 with a 0.3 mix duration.
            man.startAnimation(1, s, false)
        }

        private fun updateLoopVolume() {
            // Pauses the loop while the session is not playing and resumes it when it plays again.
            soundLoop.setPaused(!isPlay())
        }

        fun setStartBehind(startBehind: Boolean) {
            this.startBehind = startBehind
        }
    }
    
    init {
        setLayer(5)
    }

    override fun doFinish() {
        grandpa.setMaxSpeed(0f)
        grandpa.stopRide()
    }

    override fun doStart() {
        grandpa.setSpotKind(Spot.SpotKind.ROAD)
        grandpa.direction = Direction.random()
    }

    override fun doPlay() {
        val s = RideSession()
        // The session starts without the 1000-unit shift only on the first pass with action flag 1.
        s.setStartBehind(this.hasFlag(1) && iterationCount == 1)
        addScript(s)
        // This runs after the session, so each pass alternates road and backyard and reverses
        // direction for the following pass.
        addCallback {
            grandpa.setSpotKind(if (grandpa.getPlace() == Spot.SpotKind.ROAD) Spot.SpotKind.BACKYARD else Spot.SpotKind.ROAD)
            grandpa.direction = Direction.opposite(grandpa.direction)
        }
    }

    override val villageArena: VillageArena
        get() = arena as VillageArena

    val grandpa: Grandpa
        get() = villageArena.grandpa

}
