/*
 * Runs a bowing game between the grandma and the cat, in which each round picks one animation per
 * actor from shared state. The state is the round count, a target round count drawn once, and the
 * fall and catching flags that onCounterEven rerolls. The catch and end branches queue a callback
 * that hands the actor back to its AI. Grandma walks in through CatWalkTask, and CatTreeTask holds
 * the cat at the tree while both actors keep the scene's activity.
 */
package app.cat.scene

import app.actor.ActionWrap
import app.pose.ActorPose
import walk.CatTarget
import app.grandma.GrandmaActor
import app.grandma.GrandmaScript as GrandmaBehavior
import app.level.IdleTarget
import app.script.Script
import app.spine.SpineActor
import arena.command.BarrierCommand
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
import cat.script.Cat
import cat.script.CatScript
import actions.IdleAction
import app.action.EndAction
import command.CallbackCommand
import command.RunScriptCommand
import command.WaitCommand
import geom.Direction
import spot.Spot
import level.LevelModel
import app.util.IdSource
import village.human.ServerRequestFactory

class CatPlayScene(private val grandma: GrandmaActor, private val cat: Cat) : VillageSceneBase(grandma, cat) {
    /**
     * Drawn once per scene, so both actors reach the end branch on the same round.
     */
    private val targetRounds = IdSource.nextInt(4, 10)
    val sceneName = "cat_play_grandma"

    override fun name(): String = sceneName

    /** Grandma's side is her CatWalkTask; the cat joins as its role. */
    override fun sideScript(role: ScriptArenaActor): ScriptArenaActor? =
        if (role is GrandmaRole) part(role, CatWalkTask()) else null
    private var fall = false
    private var catching = false

    /**
     * The callback runs after the commands already queued, so the actor leaves the scene only
     * after its final animation.
     */
    private fun playEnded(arenaActor: ScriptArenaActor) {
        arenaActor.addCallback {
            arenaActor.arenaActor.resetActivityIfNeeded()
            arenaActor.extractAI()
        }
    }

    override fun runFirst(actor: ScriptArenaActor) {
        require(actor is GrandmaBehavior)
        val aSpine = actor.arenaActor
        val baseName = base(aSpine)
        counter++
        val c = halfCount
        // Branch order matters: round 0 always starts, catching beats the end round, and the end
        // round beats a fall, so the last two end the scene even when the flags are set.
        if (c == 0) {
            actor.playAnimation(baseName + "/start")
            return
        }
        if (catching) {
            actor.addCommand(BarrierCommand())
            actor.queueAnimation(baseName + "/catch")
            playEnded(actor)
            return
        }
        if (c >= targetRounds) {
            actor.addCommand(BarrierCommand())
            actor.queueAnimation(baseName + "/end")
            playEnded(actor)
            return
        }
        if (fall) {
            actor.addCommand(BarrierCommand())
            // There is a 50% split between the two fall variants, and this branch does not end the
            // scene.
            actor.queueAnimation(baseName + "/" + if (IdSource.nextFloat() < 0.5f) "fall" else "fall_laugh")
            return
        }
        actor.addCommand(BarrierCommand())
        actor.queueAnimation(baseName + "/default")
    }

    override fun onStop() {
        cat.spineObject.setAttachment("mouth_slot", "")
    }

    /**
     * Turns the cat round and places it 150 past startX in its new facing; if startX is 400 and
     * sign gives -1, worldX becomes 250.
     */
    private fun throwKnife(actor: ScriptArenaActor, script: Script) {
        cat.setTrackNameValue(0, "")
        cat.setDirection(Direction.reverse(cat.getDirection()))
        cat.pose = ActorPose.STAND
        cat.setWorldX(startX() + Direction.sign(cat.getDirection()) * 150f)
        cat.spineObject.setAttachment("mouth_slot", "knite_1")
        val wrap = ActionWrap(IdleTarget())
        wrap.setGait("run")
        // Put ahead of the EndAction already queued behind this callback. The mouth attachment is
        // cleared only after the run action.
        actor.processor.insertAll(0, listOf(RunScriptCommand(wrap), CallbackCommand {
            cat.spineObject.setAttachment("mouth_slot", "")
        }))
    }

    override fun runSecond(actor: ScriptArenaActor) {
        require(actor is CatScript)
        val aSpine = actor.arenaActor
        val baseName = base(aSpine)
        counter++
        val c = halfCount
        if (c == 0) {
            actor.catActor().pose = ActorPose.STAND
            actor.playAnimation(baseName + "/start")
            return
        }
        // The order is catch animation, then throwKnife, then EndAction, so the run happens
        // before the behavior finishes and hands back to the AI.
        if (catching) {
            actor.addCommand(BarrierCommand())
            actor.playAnimation(baseName + "/catch")
            actor.addCallback {
                throwKnife(actor, it)
            }
            actor.addCommand(EndAction())
            playEnded(actor)
            return
        }
        if (c >= targetRounds) {
            actor.addCommand(BarrierCommand())
            actor.playAnimation(baseName + "/end")
            playEnded(actor)
            return
        }
        if (fall) {
            actor.addCommand(BarrierCommand())
            actor.playAnimation(baseName + "/fall")
            return
        }
        actor.addCommand(BarrierCommand())
        actor.playAnimation(baseName + "/default")
    }

    // Each actor bows towards the other one
    private fun base(actor: SpineActor): String {
        return mapOf(
            "grandma" to "cat/bow",
            "cat" to "grandma/bow"
        ).getValue(actor.name)
    }

    private fun findTreeType(): LevelModel.Level {
        return theme.level(Spot.SpotKind.TREE)
    }

    /**
     * After round 3 there is a 10% chance to start catching; that early return leaves fall at its
     * previous value. Otherwise fall is rerolled at 20%.
     */
    override fun onCounterEven() {
        if (halfCount > 3) {
            if (IdSource.nextFloat() < 0.1f) {
                catching = true
                return
            }
        }
        fall = IdSource.nextFloat() < 0.2f
    }

    private fun startX(): Float {
        // The first spot's x is moved 100 back; an x of 500 gives 400.
        return map.getNode(zeroIndex).position.toArray()[0] - 100f
    }

    inner class CatWalkTask : ScriptTarget() {
        init {
            setPointIndex(zeroIndex)
            minY = 0f
            // The limit is the tree level's depth minus the first spot's depth plus 1; with tree
            // 300 and spot 120, maxY is 181.
            maxY = findTreeType().z - map.getNode(zeroIndex).position.toArray()[1] + 1f
            priority = 1
            setSolid(true)
        }

        override fun createScript(): Script {
            return GoCatPlayBehavior()
        }

        inner class GoCatPlayBehavior : GrandmaBehavior("goCatPlay") {

            override fun onStop() {
                grandma().enterGoingActivity()
            }

            override fun onIdle() {
                // If either actor has left the scene activity, grandma plays an idle and then
                // finishes.
                if (!grandma().isActivityAssigned(sceneName) || !cat.isActivityAssigned(sceneName)) {
                    queueAnimation("idle/45")
                    val target = IdleTarget()
                    target.setSolid(true)
                    addScript(ServerRequestFactory(target))
                    add(EndAction())
                    return
                }
                // While the cat is still heading into the scene, grandma waits for the cat
                // target's speed plus a 100 delay, and this check repeats on the next idle.
                if (cat.goingActivity == sceneName) {
                    addDelay(getCatTarget().getSpeed().toLong())
                    addDelay(100L)
                    return
                }

                // The move to the cat waits until the cat's current target script is done.
                addScript(Script.AwaitScript(cat.getScript()))
                addCallback {
                    this@CatPlayScene.attach(this)
                }
            }

            /**
             * No animation counts as a base animation for this behavior.
             */
            override fun isBaseAnimation(baseAnim: String): Boolean {
                return false
            }
        }

    }

    /** The cat's goal in the scene: the tree spot. */
    private fun getCatTarget(): CatTarget = CatTreeTask()

    inner class CatTreeTask : CatTarget(Spot.SpotKind.TREE) {
        init {
            setStartX(startX())
            setSize(theme.level(kind()).z)
            // A higher priority than the walk task's 1; the task is also solid and blocking.
            priority = 2
            setSolid(true)
            setBlocking(true)
        }

        override fun createBehavior(): CatScript {
            return CatPlayBehavior()
        }

        inner class CatPlayBehavior : CatScript("CatPlay") {
            override fun onStart() {
                catActor().resetActivityIfNeeded()
            }

            override fun onStop() {
                catActor().enterGoingActivity()
            }

            override fun onIdle() {
                if (!grandma.isActivityAssigned(sceneName) || !catActor().isActivityAssigned(sceneName)) {
                    finish()
                    return
                }
                // The cat idles in place only while grandma's activity is not yet the scene and
                // action flag 1 is clear.
                if (grandma.activity != sceneName && !this.hasActionFlag(1)) {
                    addCommand(IdleAction())
                }
            }
        }

    }

    companion object {
        private const val zeroIndex = 0
    }
}
