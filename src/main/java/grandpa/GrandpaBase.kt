/*
 * Base for grandpa scenes: it exposes the scene actor cast to Grandpa, that actor's state, and the
 * context's grandma actor as a voice controller. Inertia is switched off at construction. Walk
 * animations whose names start with "home" are blocked. The switch into "umbrella/end_left" has no
 * blend time. Stretch is a script command that plays "stretch" once on track 0.
 */
package grandpa

import app.grandma.GrandmaActor
import app.level.VillageArena
import app.pig.PigActor
import app.spine.SpineActor
import arena.command.ScriptCommand
import command.CallbackCommand
import command.Command
import command.RunScriptCommand
import arena.script.EventBus
import state.GrandpaState
import village.human.AbstractHuman
import village.human.SceneBase

abstract class GrandpaBase(id: String) : SceneBase(id) {
    val voiceController: GrandmaActor
        get() = villageArena.grandma

    /** The village's actors as the scenes reach them; grandpa leads the scene. */
    fun pig(): PigActor = village().pig

    fun leader(): Grandpa = grandpa

    /** Plays [name] once on track 0 (as grandma's scripts do). */
    fun play(name: String) {
        addPlay(name)
    }

    fun actor(): Grandpa = grandpa

    /** Grandpa's facing: 1 left, 2 right. */
    fun directionCode(): Int = grandpa.direction

    /**
     * The step that has grandpa unwrap the gift lying in the village for him, if there is one: he
     * walks to it and opens it (GrandpaUnwrapGift); without a gift the step does nothing.
     */
    fun createGiftTask(): Command {
        val gift = village().gifts.findFor(grandpa.getName())
        val unwrap = gift?.let { GrandpaUnwrapGift.GiftUnwrapper(grandpa, it) }?.buildScript()
        return if (unwrap == null) CallbackCommand { } else RunScriptCommand(unwrap)
    }

    val grandpa: Grandpa
        get() = actor as Grandpa

    protected val grandpaState: GrandpaState
        get() = grandpa.state

    init {
        inertia.setMode(SpineActor.InertiaMode.NO_INERTIA)
    }

    protected fun playUmbrellaAnimation() {
        grandpa.startAnimation(0, "umbrella/animation", false, 1f)
    }

    override fun onPrepare() {
        super.onPrepare()
        arena.eventBus.subscribe { _: EventBus.Event -> }
        voiceController.changeEvent.add { _ -> }
    }

    override fun start() {
        super.start()
    }

    companion object {
        private val headAnimations = arrayOf("head_3_2", "head_face", "head_face_back", "head_profil", "man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back")
    }

    override fun canPlayWalkAnim(baseAnim: String): Boolean {
        // Returns false before the parent is asked, so no base animation starting with "home" can
        // be a walk animation here.
        if (baseAnim.startsWith("home")) return false

        return super.canPlayWalkAnim(baseAnim)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        if (next == "umbrella/end_left") return 0f

        return super.getTransitionTime(cur, next)
    }

    /**
     * The command brings grandpa into sight and leaves him shown: start shows the spine and starts
     * the non-looping animation, update advances track 0 each frame, and finish resets the grandpa's track.
     */
    inner class Stretch : ScriptCommand() {

        private val animName = "stretch"

        override val name: String
            get() = animName

        public override fun start() {
            spine.isVisible = true
            spine.startAnimation(0, animName, false)
        }

        override fun finish() {
            super.finish()
            grandpa.resetTrack()
        }

        override fun update(dt: Float) {
            waitForTrackEnd(0, dt)
        }
    }

    /** Grandpa (or grandma) comes out of the house: shown at the door, he plays the clip of coming out. */
    open class GoOutsideCommand : ScriptCommand() {
        override val name: String
            get() = "goOutside"

        override fun start() {
            super.start()
            (spine as AbstractHuman).placeAtEntrance()
            spine.isVisible = true
            spine.setAnimation(0, (spine as? Grandpa)?.homeAnimations?.homeOut ?: "home_out/default", false)
        }

        override fun update(dt: Float) {
            waitForTrackEnd(0, dt)
        }
    }
}
