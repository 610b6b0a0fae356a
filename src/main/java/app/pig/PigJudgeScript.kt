/*
 * Stages a judging act: the pig is placed at a fixed spot left of centre, runs to a target near
 * the main ground line, and then plays a queued run of clips that raise a score sign and end in a
 * reaction. Steps are queued in onStart and run in order by the activity. Sign changes are
 * callbacks placed between the clips, so each sign appears just before the clip that shows it. A
 * skippable, auto-exiting LocationInfo is attached last, before proceed() starts the queue.
 */
package app.pig

import app.actor.ActionWrap
import app.pose.ActorPose
import creature.IdleActivity
import app.util.AnimationNames
import app.level.GroundLine
import arena.script.ScriptTarget
import geom.Vector2
import location.LocationInfo
import util.WeightedRandom
import spot.Spot
import kotlin.random.Random

internal class PigJudgeScript : IdleActivity("pig_judge") {
    companion object {
        private val actionClips = AnimationNames.numbered("scene/skates_judge/action_", 6, 1)

        private val randomSigns = WeightedRandom(
            0.1f to "heart",
            0.1f to "smile",
            0.1f to "troll",
            0.2f to "7",
            0.3f to "9",
            0.5f to "10",
        )

        private val finalSigns = WeightedRandom(
            0.5f to "2",
            0.5f to "3",
        )
    }
    val pig: PigActor
        get() = getVillage().pig

    /**
     * Undoes what the act changed on the pig: it overwrites the sign attachment and restores the
     * default spot kind, so the pig leaves in a normal state even if the act is skipped.
     */
    override fun onFinish() {
        pig.spineObject.setAttachment("sign", "")
        pig.spotKind = Spot.SpotKind.UNDEF
    }

    override fun onStart() {
        if (!pig.isSpawnLocked()) {
            pig.spawn()
        }
        pig.setDirection(2)
        pig.pose = ActorPose.STAND
        val worldPosition = Vector2(-250f, 1221f)
        pig.setWorldPositionXZ(worldPosition)
        val target = ScriptTarget(250f, GroundLine.MAIN.z() + 10f)
        target.pathEnabled = true
        pig.gaitName = "run"
        attach(ActionWrap(target))
        add(pig.createPoseAction(ActorPose.VERTICAL_FRONT))
        val random = Random.Default
        // The act is correct 80% of the time. Only a correct act can have a false start: 0.8 × 0.5
        // gives a 40% overall chance. An incorrect act never has one.
        val isCorrect = random.nextFloat() < 0.8f
        var isFalse = if (isCorrect) {
            random.nextFloat() < 0.5f
        } else {
            false
        }
        val sign = randomSigns.pick()
        val final = finalSigns.pick()
        // A correct act shows the weighted sign; an incorrect one shows "2" or "3". For example,
        // an incorrect roll with final = "3" shows "3" and plays action_bad. A false start first
        // shows final and then switches to sign.
        val fakeFinal = if (isCorrect) sign else final
        if (isFalse) {
            addCallback { setSignAndHold(final) }
            addPlayBlended("scene/skates_judge/start_false")
        }
        addCallback { setSignAndRelease(fakeFinal) }
        addPlayBlended("scene/skates_judge/start")
        val endClip = if (isCorrect) {
            actionClips.random(random)
        } else {
            "scene/skates_judge/action_bad"
        }
        addPlayBlended(endClip)
        addPlayBlended("scene/skates_judge/end")
        addCallback { resetSignAndRunToBench() }
        val t = LocationInfo()
        t.setSkippable(true)
        t.setAutoExit(true)
        attach(t)
        proceed()
    }

    private fun setSignAndHold(sign: String) {
        pig.spineObject.setAttachment("sign", sign)
    }

    private fun setSignAndRelease(sign: String) {
        pig.spineObject.setAttachment("sign", sign)
    }

    /**
     * The depth is read before the spot kind changes and written back afterwards, so the pig keeps
     * its current z even if switching to BENCH moves it.
     */
    private fun resetSignAndRunToBench() {
        pig.spineObject.setAttachment("sign", "")
        pig.gaitName = "run"
        val z = pig.worldZ
        pig.spotKind = Spot.SpotKind.BENCH
        pig.setWorldZ(z)
    }
}
