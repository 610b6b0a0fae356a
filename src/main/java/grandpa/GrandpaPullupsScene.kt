/*
 * Runs grandpa's pull-up routine on the location's tree: a random number of failed starts,
 * attaching him to a branch, a random run of pull-ups, then a fall and a finish. PlayAnimation
 * commands play each clip through the command base and also tell the tree to play the same clip.
 * The sequence attaches the bar before the first real start and removes it after the end clip.
 * onAttach claims the location for grandpa, and onDetach frees it and drops any leftover branch
 * attachment.
 */
package grandpa

import arena.script.ScriptTarget
import arena.command.PlayAnimationCommand
import rs.core.MpLogger
import app.script.Script
import util.Randoms

class GrandpaPullupsScene : GrandpaBase("grandpa_pullups") {
    /**
     * The actor is built on first getActor call and then reused, so every call returns the same
     * configured target.
     */
    private val actorLazy = lazy {
        PullUpActor()
    }

    /**
     * Calling super.start first keeps the normal command behaviour; the extra tree call mirrors
     * the clip on the tree.
     */
    inner class PlayAnimation(private val animName: String) : PlayAnimationCommand(animName) {
        override fun start() {
            super.start()
            tree.playAnimation(animName)
        }
    }

    /**
     * Its script is the enclosing scene, so the target it drives is always this pull-up scene.
     */
    private inner class PullUpActor : ScriptTarget() {
        init {
            priority = 8
            setDuration(-1.0f)
            setLayer(1)
            setExclusive(true)
        }

        override fun ownerScript(): Script = this@GrandpaPullupsScene
    }

    private fun onBarTouched(script: Script) {
        tree.whenReady {
            // Deferred until the tree is ready, so the attach is not issued against an unready
            // tree.
            tree.attachActor(grandpa, "branch_behind_trunk", "branch_behind_trunk", 40f, 170f)
        }
    }

    private fun removeBarIfAttached(script: Script) {
        if (tree.hasAttachedActor(grandpa)) {
            tree.detachActor(grandpa)
        }
    }

    /**
     * This is a getter, so it looks up the current location's tree on every access instead of
     * caching it.
     */
    private val tree
        get() = landscape().appleTree().treeActor()

    init {
        setActivity("activity_pullups")
    }

    override fun playSequence() {
        // failCount is one of 0, 1, 2 or 3.
        val failCount = Randoms.weighted(0.5f to 0, 0.2f to 1, 0.1f to 2, 0.05f to 3)
        if (!MpLogger.rd) {
            // the range is inclusive, so the failed start plays failCount + 1 times
            for (i in 0..failCount) {
                PlayAnimation("pull_up/start_fail")()
            }
        }
        call(::onBarTouched)
        PlayAnimation("pull_up/start")()
        // The inclusive range gives one more loop than the drawn bound, so a draw of 2 plays the
        // default clip three times.
        for (i in 0L..Randoms.between(2L, 20L)) {
            PlayAnimation("pull_up/default")()
        }
        PlayAnimation("pull_up/fail")()
        PlayAnimation("pull_up/end")()
        call(::removeBarIfAttached)
        finishScene()
    }

    override val target: ScriptTarget
        get() = actorLazy.value

    override fun onDetach() {
        // The occupant is cleared only when it is grandpa, so another occupant set meanwhile is
        // kept.
        if (landscape().appleTree().owner() == grandpa) {
            landscape().appleTree().setOwner(null)
        }
        // This also covers a scene detached before removeBarIfAttached could run.
        if (tree.hasAttachedActor(grandpa)) {
            tree.detachActor(grandpa)
        }
    }

    override fun onAttach() {
        landscape().appleTree().setOwner(grandpa)

    }

    companion object
}
