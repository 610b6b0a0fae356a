/*
 * Stages a patty-cake game between the grandpa and grandma actors, driven by a shared counter.
 * Grandpa's tick acts on odd counts and grandma's on even ones. Each tick plays one clap clip
 * until the half-count reaches a random cycle length, then plays a confused clip and a consolation
 * clip and stops the actor's tracks. Two inner ScriptTarget classes place cue actors at the chosen
 * layer spot and supply cue scripts that either wait while the game runs or close by starting a
 * server request. randomizeVariant changes variant and layer, which the cue actors read only in
 * their init blocks.
 */
package app.cat.scene

import app.action.EndAction
import app.grandma.GrandmaActor
import app.grandma.GrandmaScript
import app.level.IdleTarget
import app.script.Script
import app.spine.ActivityParams
import arena.command.BarrierCommand
import arena.command.ScriptCommand
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
import app.util.AnimationNames
import sound.SoundNames
import util.WeightedRandom
import grandpa.Grandpa
import grandpa.GrandpaBase
import spot.Spot
import spot.Spot.SpotKind
import geom.Direction
import app.actor.ActionWrap
import kotlin.math.floor
import kotlin.random.Random

class PattyCakeScene(val grandpa: Grandpa, private val grandma: GrandmaActor) : VillageSceneBase(grandpa, grandma) {
    inner class GrandpaCueActor : ScriptTarget() {
        private inner class GrandpaCueState(val scene: PattyCakeScene) : GrandpaBase("grandpa-patty-cake") {
            /**
             * Inverts the scene flag, so the grandpa cue adds its extra animation only in the
             * second variant, while grandma's cue uses the flag directly.
             */
            private val isNotFirstVariant: Boolean
                get() = !scene.isFirstVariant

            override fun onStart() {
                val a = arenaActor
                a.enterGoingActivity()
            }

            override fun onIdle() {
                // While both the actor and the voice controller play the patty cake, the closing
                // steps are skipped: grandpa scratches his head if the voice's interaction is the
                // patty cake, otherwise a callback reattaches this state to the scene.
                if (arenaActor.isActivityAssigned(scene.pattyCakeName) && voiceController.isActivityAssigned(scene.pattyCakeName)) {
                    if (voiceController.goingActivity == scene.pattyCakeName) {
                        addPlay("mini_scene/scratch_head")
                    } else addCallback {
                        scene.attach(this@GrandpaCueState)
                    }
                    return
                }
                if (isNotFirstVariant) {
                    addPlay(SoundNames.pick(Grandpa.cueAnimations()))
                }
                // Closing sequence: an enabled IdleTarget is wrapped in a
                // ActionWrap and run, then EndAction is attached last.
                val queryScript = IdleTarget()
                queryScript.isEnabled = true
                addScript(ActionWrap(queryScript))
                addCommand(EndAction())
            }

            override fun canPlayWalkAnim(baseAnim: String): Boolean {
                // Refusing walk animations for patty_cake clips keeps walking from replacing the
                // clap clips; every other name is left to the base class.
                if (baseAnim.startsWith("patty_cake")) return false
                return super.canPlayWalkAnim(baseAnim)
            }
        }

        init {
            setLayerOffset(layerOffset)
            setDirection(variant)
            offsetX = 0f

            // Aligns the bottom of the target animation with the spot's base height; for example,
            // a base height of 200 and a height of 150 gives an offsetY of 51.
            val h = stage.animationState.findAnimation(targetName).definition.dimensions[1]
            offsetY = layerConfig.baseHeight - h + 1f
            isEnabled = true
        }

        override fun createScript(): Script {
            return GrandpaCueState(this@PattyCakeScene)
        }
    }

    inner class GrandmaCueActor : ScriptTarget() {
        init {
            setDirection(Direction.fromIndex(variant))
            setLayerOffset(layerOffset)
            // Grandma stands 83 units to the side, multiplied by Direction.scaleFor(variant), so
            // the sign follows the direction; a scale of -1 gives -83.
            offsetX = 83f * Direction.scaleFor(variant)

            val h = stage.animationState.findAnimation(targetName).definition.dimensions[1]
            offsetY = layerConfig.baseHeight - h + 1f
            isEnabled = true
        }

        override fun createScript(): Script {
            return GrandmaCueState(this@PattyCakeScene)
        }

        private inner class GrandmaCueState(val cake: PattyCakeScene) : GrandmaScript("grandma-patty-cake") {
            private val isFirstVariant: Boolean
                get() = cake.isFirstVariant

            override fun onStart() {
                val a = arenaActor
                a.enterGoingActivity()
            }

            override fun onIdle() {
                // Grandma holds while she and the scene's grandpa both play the patty cake, and
                // she plays idle/0 only when grandpa's interaction is the patty cake.
                if (arenaActor.isActivityAssigned(cake.pattyCakeName) && cake.grandpa.isActivityAssigned(cake.pattyCakeName)) {
                    if (cake.grandpa.goingActivity == cake.pattyCakeName) {
                        play("idle/0")
                    }
                    return
                }
                if (isFirstVariant) {
                    play("dance/happy/start")
                    play("dance/happy/default")
                    play("dance/happy/end")
                }
                val queryScript = IdleTarget()
                queryScript.isEnabled = true
                addScript(ActionWrap(queryScript))
                addCommand(EndAction())
            }

            override fun canPlayWalkAnim(baseAnim: String): Boolean {
                // Blocks the patty_cake, dance and idle prefixes so the queued closing animations
                // are not replaced by walking.
                if (baseAnim.startsWith("patty_cake") || baseAnim.startsWith("dance") || baseAnim.startsWith("idle")) {
                    return false
                }
                return super.canPlayWalkAnim(baseAnim)
            }
        }
    }

    val pattyCakeName = "patty_cake"

    override fun name(): String = pattyCakeName

    /** The sides are the scene's cue actors. */
    override fun sideScript(role: ScriptArenaActor): ScriptArenaActor =
        part(role, if (role is GrandpaRole) GrandpaCueActor() else GrandmaCueActor())

    /** The clip the cue actors are aligned by. */
    val targetName = "$pattyCakeName/default"
    /**
     * Holds 1 or 2 once randomized, and starts at 2.
     */
    var variant: Int = 2
        private set
    private var layer = SpotKind.ABOVE_ROAD
    /**
     * nextInt excludes its upper bound, so a game lasts from 5 to 19 half-counts.
     */
    private val cycleLength: Int = Random.nextInt(5, 20)
    /**
     * True with probability 0.7; it selects the confused and consolation clip pair and the
     * variant-specific closing steps.
     */
    val isFirstVariant: Boolean = Random.nextDouble() < 0.7

    private fun playAnimation(w: ScriptArenaActor, animName: String) {
        w.addCommand(ClapAction(animName))
    }

    private fun getConfusedAnimation(): String {
        return if (isFirstVariant) "patty_cake/confused" else "patty_cake/confused2"
    }

    private fun getConsolationAnimation(): String {
        return if (isFirstVariant) "patty_cake/consolation" else "patty_cake/consolation2"
    }

    fun randomizeVariant() {
        variant = if (Random.nextBoolean()) 1 else 2
        // Weighted pick between the road spot and the tree spot.
        layer = WeightedRandom(
            *arrayOf(
                Pair(0.5f, SpotKind.ABOVE_ROAD),
                Pair(0.4f, SpotKind.TREE),
            ),
        ).pick()
    }

    private val layerOffset: Int
        get() = when (layer) {
            SpotKind.ABOVE_ROAD -> 0
            SpotKind.TREE -> 51
            else -> 0
        }

    /**
     * Grows by 1.5 / cycleLength per full round. With counter 10 and cycleLength 10: floor(5) / 10
     * + 1 = 1.5, times 1.5 gives 2.25. At counter 0 the result is 1.5.
     */
    private val scale: Float
        get() = 1.5f * (floor(counter / 2f) / cycleLength + 1)

    val layerConfig: Spot
        get() = stage.landscapeController.getSpot(layer)

    override fun onStop() {
        // NaN clears grandpa's forced depth, and grandpa resumes following only if he is still
        // close to grandma.
        grandpa.setPseudoZ(Float.NaN)
        if (grandpa.isCloseTo(grandma)) {
            grandpa.followGrandma(grandma)
        }
    }

    override fun runFirst(w: ScriptArenaActor) {
        // Throws if the actor is not a GrandpaBase, and smart-casts w for the calls below.
        require(w is GrandpaBase)
        // grandpa acts on odd counts, grandma on even ones
        if (counter % 2 == 0) return
        // Incrementing right after the parity check hands the turn over: counter 1 lets grandpa
        // act and become 2, then grandma acts and it becomes 3.
        counter++
        if (halfCount == 0) {
            // On the first round grandpa is placed just behind the arena actor's depth and sent to
            // 75 units left of grandma.
            w.arenaActor.setPseudoZ(grandma.worldZ - 1)
            w.addPlay("patty_cake/start")
            grandpa.followTo(grandma, -75f, 0f)
            return
        }
        // End order: barrier, confused clip, then a callback that resumes following if grandma
        // waits and moves grandpa in front. After a second barrier comes the consolation clip,
        // then depth is reset and tracks and navigation are stopped.
        if (halfCount >= cycleLength) {
            w.addCommand(BarrierCommand())
            playAnimation(w, getConfusedAnimation())
            w.addCallback {
                if (grandma.isWaiting) {
                    grandpa.followGrandma(grandma)
                }
                w.arenaActor.setPseudoZ(grandma.worldZ + 1)
            }
            w.addCommand(BarrierCommand())
            if (isFirstVariant) {
                w.addPlay(getConsolationAnimation())
            } else {
                w.addCommand(GrandpaWinAction(getConsolationAnimation()))
            }
            w.addCallback {
                w.arenaActor.setPseudoZ(Float.NaN)
            }
            w.addCallback {
                w.arenaActor.resetAnimation()
                w.arenaActor.stop()
                w.arenaActor.exitActivity()
                w.extractAI()
            }
            return
        }
        // In a normal round the barrier holds the next clap until the queued commands have
        // finished.
        w.addCommand(BarrierCommand())
        playAnimation(w, "patty_cake/default")
    }

    override fun runSecond(w: ScriptArenaActor) {
        require(w is GrandmaScript)
        if (counter % 2 != 0) return
        counter++
        if (halfCount == 0) {
            w.addPlay("patty_cake/start")
            return
        }
        if (halfCount >= cycleLength) {
            w.addCommand(BarrierCommand())
            playAnimation(w, getConfusedAnimation())
            if (isFirstVariant) {
                // Grandma laughs between the confused and consolation clips only in the first
                // variant.
                w.addPlay("patty_cake/laughter")
            }
            w.addCommand(BarrierCommand())
            w.addPlay(getConsolationAnimation())
            w.addCallback {
                w.arenaActor.resetAnimation()
                w.arenaActor.stop()
                w.arenaActor.exitActivity()
                w.extractAI()
            }
            return
        }
        w.addCommand(BarrierCommand())
        playAnimation(w, "patty_cake/default")
    }

    /**
     * Plays the consolation clip on track 0 and moves grandpa behind the arena actor when the
     * after_candy_pass event fires; update finishes the command when track 0 ends.
     */
    private inner class GrandpaWinAction(val animName: String) : ScriptCommand() {
        override val name = "grandpaWin"

        override fun start() {
            val w = arenaActor
            val entry = w.trackQueue.add(
                0,
                ActivityParams(animName, false),
            )
            entry?.setListener { _, type, _, eventName ->
                // only event type 5 is handled
                if (type == 5 && eventName == "after_candy_pass") {
                    w.arenaActor.setPseudoZ(grandma.worldZ - 1)
                }
            }
        }

        override fun update(dt: Float) {
            waitForTrackEnd(0, dt)
        }
    }

    /**
     * Plays one clip on track 0 at the current scale and turns clap events into sounds played
     * through the actor's landscape.
     */
    private inner class ClapAction(val animName: String) : ScriptCommand() {
        override val name = "clap"

        override fun start() {
            val w = arenaActor
            val entry = w.trackQueue.add(
                0,
                ActivityParams(animName, false, scale = scale),
            )
            entry?.setListener { _, type, _, eventName ->
                // only event type 5 is handled
                if (type == 5) {
                    var path: String? = null
                    // clap picks a single-clap sound and clap_double picks a double-clap sound;
                    // other event names leave path null and play nothing.
                    when (eventName) {
                        "clap" -> path = clapSounds.random(Random)
                        "clap_double" -> path = doubleClapSounds.random(Random)
                    }
                    if (path != null) {
                        w.arenaActor.getLandscape().playSound(path)
                    }
                }
            }
        }

        override fun update(dt: Float) {
            waitForTrackEnd(0, dt)
        }
    }

    companion object {
        /**
         * Builds the clip name lists from the given prefixes, with counts of 9 single claps and 6
         * double claps.
         */
        val clapSounds = AnimationNames.numbered("village/clap", 9, 1)
        private val doubleClapSounds = AnimationNames.numbered("village/clapd", 6, 1)
    }
}
