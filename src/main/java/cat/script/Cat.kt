/*
 * Defines the cat actor: its assets, scale, walk and run gaits and the transitions between them.
 * It also overrides animation speed and time scale so that movement follows specific animations.
 * Pose changes are built as CatPoseChangeAction commands, requests go to the running script, and a
 * finished script is replaced by a CatWander unless the cat is disposed or inactive (an inactive
 * cat, the second, leaves sight instead).
 */
package cat.script

import app.util.AnimationNames
import app.pose.ActorPose
import animal.Animal
import arena.script.ActivityResult
import arena.script.Arena
import arena.script.ScriptArenaActor
import arena.command.ScriptCommand
import walk.Gait
import walk.GaitTransition
import rs.core.logInfo
import app.script.Script
import spine.ValueRange
import kotlin.math.pow

class Cat(arena: Arena) : Animal(arena) {

    var idleTime = 0L
    var walkTime = 0L
    var runTime = 0L
    /**
     * Owned by the cat and disposed in doDispose.
     */
    val fishActor = FishActor(arena)
    var active = true
    private val queuedScripts = ArrayList<Script>()

    fun isScriptQueued(script: Script): Boolean = script in queuedScripts

    /** Runs [script] once the cat's current script has stopped. */
    fun queueScript(script: Script) {
        queuedScripts.add(script)
        afterScriptStop { if (queuedScripts.remove(script)) runScript(script) }
    }

    fun startIdleScript() {
        runWhenReady {
            val script = CatWander()
            script.setResumeMode()
            runScript(script)
        }
    }

    override fun canHandleRequest(request: String): Boolean {
        val script = getScript()
        if (script is ScriptArenaActor) {
            // Only a ScriptArenaActor script is asked, and only an ACCEPT result counts as
            // handled.
            return script.resolveActivity(request) == ActivityResult.ACCEPT
        }
        return false
    }

    override fun onSkeletonLoaded() {
        textureId = "orange"
        // Enables the gait from getRunGait and sets its start and stop distances, scaled by
        // getDistanceScale.
        val gait = runGait
        gait.setEnabled(true)
        gait.setStartDistance(ValueRange(getDistanceScale() * 25.5f, getDistanceScale() * 25.2f))
        gait.setStopDistance(ValueRange(getDistanceScale() * 37.4f))
    }

    override fun getAnimationTimeScale(animName: String): Float {
        if (animName == "walk/stop") {
            var stopName = animName
            // Falls back from walk/stop to walk/end_left, then to walk/end_right, when the
            // skeleton lacks the animation. The 0.75 matches the fraction of walk/stop during
            // which getAnimationSpeed still moves the cat.
            if (!getSpine().state.hasAnimation(stopName)) {
                stopName = "walk/end_left"
            }
            return computeTimeScale(
                if (!getSpine().state.hasAnimation(stopName)) "walk/end_right" else stopName,
                walkSpeed * getSpeedFactor(),
                0.75f
            )
        }
        if (animName == "run/stop") {
            var stopName = animName
            // Same fallback for run/stop, with 0.3 matching the run/stop speed cutoff below.
            if (!getSpine().state.hasAnimation(stopName)) {
                stopName = "run/end_left"
            }
            return computeTimeScale(
                if (!getSpine().state.hasAnimation(stopName)) "run/end_right" else stopName,
                runSpeed,
                0.3f
            )
        }
        return super.getAnimationTimeScale(animName)
    }

    override fun preloadAssets() {
        getContext().preload("cat")
    }

    override fun getAnimationSpeed(name: String, pos: Float): Float {
        // Track animations never move the cat.
        if (name.startsWith("walk/tracks")) {
            return 0f
        }
        val full = walkSpeed * getSpeedFactor()
        return when (name) {
            "walk/start" -> {
                // Speed grows with the square root of progress, so at pos 0.25 the cat is already
                // at half walk speed.
                val a = pos.pow(0.5f)
                (full - 0f) * a + 0f
            }
            "walk/stop" -> if (pos < 0.75f) full else 0f
            "idle/shakes_off" -> if (pos > 0.75f) full else 0f
            "idle/turn_back_and_back" -> if (pos > 0.8f) full else 0f
            "run/stop" -> if (pos < 0.3f) runSpeed else 0f
            "run/to_walk" -> {
                val start = runSpeed
                // Smoothstep eased blend from run speed to walk speed
                val a = (pos * pos * (3f - pos * 2f)).pow(0.33333334f)
                start + (full - start) * a
            }
            else -> super.getAnimationSpeed(name, pos)
        }
    }

    override fun doDispose() {
        fishActor.dispose()
        logInfo("Cat.doDispose(), isDisposed=${isDisposed}, script=${getScript()}")
    }

    override fun doScriptFinish(script: Script) {
        // An inactive cat (the second) is seen only while a scene plays it.
        if (!active) isVisible = false
        // Deferred through threadController. A CatWander starts only if the cat is still live and
        // active and has no script by then.
        threadController.post {
            if (isDisposed || !active) return@post
            if (getScript() == null) {
                runScript(CatWander())
            }
        }
    }

    override fun createPoseChangeCommand(pose: ActorPose): ScriptCommand {
        return CatPoseChangeAction(pose)
    }

    companion object {
        val sitIdleAnims = AnimationNames.numbered("sit/idle_", 5, 1)
        private val sitTracksDir = "sit/tracks"
        private val sitHeadTracks = "$sitTracksDir/head"
        private val sitTailTracks = "$sitTracksDir/tail"
        val restIdleAnims = AnimationNames.numbered("lie/rest/idle_", 4, 1)
    }

    init {
        setName("cat")

        setAssetDir("cat")
        setAtlasName("cat")
        setSkeletonNames(arrayOf("cat.skel"))

        setDefaultAnimation("walk/default")

        defaultTextureId = "orange"
        setDefaultDirection(2)

        setScale(0.32812497f)

        setSmoothTurn(true)
        setTurnDistance(40f)

        // The run gait replaces the default one here, disabled, with a 6.7 time scale and distances
        // scaled by getDistanceScale.
        val gait = Gait("run")
        gait.setTimeScale(6.7f)
        gait.setStartDistance(ValueRange(getDistanceScale() * 19.26f))
        gait.setStopDistance(ValueRange(getDistanceScale() * 203.7f))
        gait.setEnabled(false)
        gaitRun = gait

        // Keyed by the (from, to) gait names. Each entry gives a scaled distance and the animation
        // played when switching.
        setGaitTransitions(mapOf(
            Pair("run", "walk") to GaitTransition(getDistanceScale() * 388.07f, "run/to_walk"),
            Pair("walk", "run") to GaitTransition(getDistanceScale() * 106.3f, "run/from_walk")
        ))

        setMaxWalkDistance(400f)
        setPoseChangeEnabled(true)
    }


}
