/*
 * Runs grandpa's apple-tree visit as a queue of script commands: onEnter claims the shared tree,
 * builds a season-dependent list of TreeAction and ShakeMega2Action steps with addCommand(), and
 * subscribes to the "tree_shake" event, while onExit gives the tree, lock and subscription back.
 * Each command's start() plays grandpa's animation on track 0, and for tree indices also the tree
 * and apple rig animations, with spine event listeners that play voices. Its update() eases
 * grandpa to location 8 and waits until both grandpa's and the tree's track-0 animations end.
 * ReadyCondition, exposed through target, admits the script only while the tree has no owner, the
 * same rule onEnter enforces.
 */
package grandpa

import arena.script.EventBus
import arena.script.ScriptTarget
import arena.command.ScriptCommand
import geom.Vector2
import geom.Vector3
import rs.lib.mp.spine.SpineObject
import app.script.Script
import app.spine.ActivityParams
import app.spine.SpineActor

class GrandpaAppleTree : GrandpaBase("grandpa_apple_tree"), EventBus.EventListener<EventBus.Event> {
    // Plays shakeAnimations[index] on grandpa and, for the first three, the matching tree animation.
    private inner class TreeAction(private val index: Int) : ScriptCommand() {
        /**
         * Returned by title, so each queued step reports its index, e.g. "action(1)".
         */
        override val name = "action($index)"

        val title: String
            get() = this.name

        override fun start() {
            // Zeroes the x and z velocity components through the vector's backing array, leaving
            // the y component as it was.
            val velocity = this@GrandpaAppleTree.inertia.velocity
            val zero = Vector2(0f)
            velocity.values()[0] = zero.values()[0]
            velocity.values()[2] = zero.values()[1]
            // Grandpa's clip comes from resolveAnimation, which can swap in a winter or autumn
            // variant for indices 0, 2 and 3.
            val anim = resolveAnimation(this.index)
            val grandpaEntry = this@GrandpaAppleTree.trackQueue.play(
                0,
                ActivityParams(anim, loop = false, mixDuration = 0.1f)
            )
            // Each tree index gets its own voice listener; indices 4 and up play with no sound
            // listener.
            when (this.index) {
                2, 3 -> {
                    grandpaEntry?.setListener { _, type, _, eventName ->
                        playTreeShakeSound2(type, eventName)
                    }
                }

                1 -> {
                    grandpaEntry?.setListener { _, type, _, eventName ->
                        playTreeShakeSound(type, eventName)
                    }
                }

                0 -> {
                    grandpaEntry?.setListener { _, type, _, eventName ->
                        playKickSound(type, eventName)
                    }
                }
            }
            // Only indices 0 to 2 drive the tree and apple rigs; the rest animate grandpa alone.
            if (this.index < 3) {
                val name = animationName(this.index)
                val treeEntry = treeSpine().setAnimation(0, name, false, false)
                // Tree playback speed follows the global clock speed, so it stays in step with
                // grandpa.
                treeEntry.setTimeScale(timeScale)
                treeEntry.setListener { _, type, _, eventName ->
                    playKick2Sound(type, eventName)
                }
                val appleAnimationFor = appleAnimationName(this.index)
                // A null name (outside winter and autumn) leaves the apple rig untouched.
                if (appleAnimationFor != null) {
                    appleRig().setVisible(true)
                    // The apple rig takes grandpa's scale so the two line up.
                    appleRig().setScale(grandpa.getScale())
                    appleRig().setAnimation(0, appleAnimationFor, false, false)
                }
            }
        }

        override fun update(dt: Float) {
            // Ease grandpa towards the tree spot and damp his velocity.
            val kPos = this@GrandpaAppleTree.nav.getNode(8).position
            // Exponential easing: each frame the gap to the target is multiplied by exp(-2·dt);
            // with dt = 0.5 the gap shrinks to about 37%, independent of frame rate.
            grandpa.setWorldX(kPos.values()[0] + (grandpa.getWorldX() - kPos.values()[0]) * Math.exp((-dt * 2f).toDouble()).toFloat())
            // The Z target sits 1 unit below the location's second coordinate.
            grandpa.setWorldZ(
                (kPos.values()[1] - 1f) + (grandpa.getWorldZ() - (kPos.values()[1] - 1f)) * Math.exp((-dt * 2f).toDouble()).toFloat()
            )
            val motion = this@GrandpaAppleTree.inertia
            val velocity = motion.velocity
            // All three velocity components are cut to 70% every update, so any leftover motion
            // dies out.
            motion.velocity = Vector3(velocity.values()[0] * 0.7f, velocity.values()[1] * 0.7f, velocity.values()[2] * 0.7f)
            // The step ends only when both grandpa's current entry and tree track 0 are complete;
            // a null entry counts as complete because null != false.
            waitForPredicate(dt) {
                val tree = treeSpine()
                val entry = grandpa.getTrack(0)
                val current = tree.getState().getCurrent(0)
                if (entry?.isComplete() != false) {
                    if (current?.isComplete() != false) {
                        // The tree is put back on a looping "idle" before the step finishes, so
                        // the next step starts from rest.
                        val task = tree.setAnimation(0, "idle", true, false)
                        task.setTimeScale(timeScale)
                        return@waitForPredicate true
                    }
                }
                false
            }
            // The apple rig follows grandpa every frame, offset by -1 on Z.
            appleRig().setWorldX(grandpa.getWorldX())
            appleRig().setWorldY(grandpa.getWorldY())
            appleRig().setWorldZ(grandpa.getWorldZ() - 1f)
        }

        private fun playKickSound(type: Int, eventName: String) {
            // Only spine events of type 5 named "snd" trigger the voice; every other event is
            // ignored.
            if (type == 5 && eventName == "snd") {
                val resolved = this@GrandpaAppleTree.sounds().resolveVoice("kick.ogg")
                this@GrandpaAppleTree.sounds().playVoice(resolved)
            }
        }

        private fun playTreeShakeSound(type: Int, eventName: String) {
            if (type == 5 && eventName == "snd") {
                val resolved = this@GrandpaAppleTree.sounds().resolveVoice("treeshake.ogg")
                this@GrandpaAppleTree.sounds().playVoice(resolved)
            }
        }

        private fun playTreeShakeSound2(type: Int, eventName: String) {
            if (type == 5 && eventName == "snd") {
                val resolved = this@GrandpaAppleTree.sounds().resolveVoice("treeshake2.ogg")
                this@GrandpaAppleTree.sounds().playVoice(resolved)
            }
        }

        private fun playKick2Sound(type: Int, eventName: String) {
            if (type == 5 && eventName == "snd") {
                val resolved = this@GrandpaAppleTree.sounds().resolveVoice("kick2.ogg")
                this@GrandpaAppleTree.sounds().playVoice(resolved)
            }
        }

    }

    /**
     * Same flow as TreeAction(3), but it always drives the tree and apple rigs and uses its own
     * sound listeners.
     */
    private inner class ShakeMega2Action : ScriptCommand() {
        override val name = "shakeMega2"

        val title: String
            get() = this.name

        override fun start() {
            val velocity = this@GrandpaAppleTree.inertia.velocity
            val zero = Vector2(0f)
            velocity.values()[0] = zero.values()[0]
            velocity.values()[2] = zero.values()[1]
            // Index 3 picks the autumn "mega2" clip in autumn and the winter mega clip in winter;
            // in other seasons it falls back to the same clip as index 2.
            val anim = resolveAnimation(3)
            val grandpaEntry = this@GrandpaAppleTree.trackQueue.play(
                0,
                ActivityParams(anim, loop = false, mixDuration = 0.1f)
            )
            grandpaEntry?.setListener { _, type, _, eventName ->
                playShakeMega2Sound(type, eventName)
            }
            // Gives the tree "shake_apple_tree_mega2", the only place idleAnimations[3] is used.
            val name = animationName(3)
            val treeEntry = treeSpine().setAnimation(0, name, false, false)
            treeEntry.setTimeScale(timeScale)
            treeEntry.setListener { _, type, _, eventName ->
                playKick2SoundMega(type, eventName)
            }
            val appleAnimationFor = appleAnimationName(3)
            if (appleAnimationFor != null) {
                appleRig().setVisible(true)
                appleRig().setScale(grandpa.getScale())
                appleRig().setAnimation(0, appleAnimationFor, false, false)
            }
        }

        override fun update(dt: Float) {
            // Ease grandpa towards the tree spot and damp his velocity.
            val kPos = this@GrandpaAppleTree.nav.getNode(8).position
            grandpa.setWorldX(kPos.values()[0] + (grandpa.getWorldX() - kPos.values()[0]) * Math.exp((-dt * 2f).toDouble()).toFloat())
            grandpa.setWorldZ(
                (kPos.values()[1] - 1f) + (grandpa.getWorldZ() - (kPos.values()[1] - 1f)) * Math.exp((-dt * 2f).toDouble()).toFloat()
            )
            val motion = this@GrandpaAppleTree.inertia
            val velocity = motion.velocity
            motion.velocity = Vector3(velocity.values()[0] * 0.7f, velocity.values()[1] * 0.7f, velocity.values()[2] * 0.7f)
            // Same completion rule as TreeAction: both tracks complete or absent, then the tree
            // goes back to a looping idle.
            waitForPredicate(dt) {
                val entry = grandpa.getTrack(0)
                val current = treeSpine().getState().getCurrent(0)
                if (entry?.isComplete() != false) {
                    if (current?.isComplete() != false) {
                        val task = treeSpine().setAnimation(0, "idle", true, false)
                        task.setTimeScale(timeScale)
                        return@waitForPredicate true
                    }
                }
                false
            }
            appleRig().setWorldX(grandpa.getWorldX())
            appleRig().setWorldY(grandpa.getWorldY())
            appleRig().setWorldZ(grandpa.getWorldZ() - 1f)
        }

        private fun playShakeMega2Sound(type: Int, eventName: String) {
            if (type == 5 && eventName == "snd") {
                val resolved = this@GrandpaAppleTree.sounds().resolveVoice("treeshake2.ogg")
                this@GrandpaAppleTree.sounds().playVoice(resolved)
            }
        }

        private fun playKick2SoundMega(type: Int, eventName: String) {
            if (type == 5 && eventName == "snd") {
                val resolved = this@GrandpaAppleTree.sounds().resolveVoice("kick2.ogg")
                this@GrandpaAppleTree.sounds().playVoice(resolved)
            }
        }

    }

    /**
     * The target is built on first access of target and reused after that.
     */
    private val treeLazy: Lazy<ScriptTarget> = lazy { ReadyCondition() }
    /**
     * Indexed by action number: 0 kick, 1 shake, 2 and 3 mega shake, 4 juggle, 5 sky look, 6
     * collection, 7 eat.
     */
    private val shakeAnimations: Array<String> = arrayOf(
        "tree/kick_tree",
        "tree/shake_apple_tree",
        "tree/shake_apple_tree_mega",
        "tree/shake_apple_tree_mega",
        "apple/juggle apples",
        "reaction/look_in_the_sky",
        "apple/collection",
        "apple/eat"
    )
    /**
     * Tree-rig clip names for indices 0 to 3; index 4 is "idle".
     */
    private val idleAnimations: Array<String> = arrayOf(
        "kick_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "idle"
    )
    private val summerOnly: List<String> = listOf("summer")

    /**
     * Any shake-list clip walks forward as "rotation/0" and has no backward walk (null).
     */
    override fun resolveWalkAnimation(walkAnim: String, forward: Boolean): String? =
        if (walkAnim in shakeAnimations) {
            if (forward) "rotation/0" else null
        } else {
            super.resolveWalkAnimation(walkAnim, forward)
        }

    override fun getTransitionTime(cur: String, next: String): Float =
        when {
            // These clips start with no blend from the previous clip.
            next == "tree/shake_apple_tree_mega" -> 0f
            next == "apple/eat" -> 0f
            else -> super.getTransitionTime(cur, next)
        }

    override val target: ScriptTarget
        get() = this.treeLazy.value

    override fun onEnter() {
        val owner = landscape().appleTree().owner()
        if (owner != null) {
            // Entering while the tree already has an owner throws an IllegalStateException with
            // that owner's name, so ReadyCondition must gate entry.
            error("owner=${landscape().appleTree().owner()?.getName()}")
        }
        landscape().appleTree().setOwner(this.grandpa)
        grandpa.resetTrack()
        this.grandpa.setDirection(1)
        val phaseCount = random.nextInt(1, 3)
        // The range is inclusive, so phaseCount = 2 queues three kicks, each possibly followed by
        // a sky look (index 5).
        for (i in 0..phaseCount) {
            addCommand(TreeAction(0))
            if (random.nextBoolean()) addCommand(TreeAction(5))
        }
        when {
            season() == "winter" -> {
                // Winter and spring hide both apple slots on the tree.
                this.treeSpine().setSlotAlpha("apple_1", 0f)
                this.treeSpine().setSlotAlpha("apple_2", 0f)
                val shakeCount = random.nextInt(1, 3)
                // Winter queues shakeCount + 1 plain shakes and then one mega shake.
                for (i2 in 0..shakeCount) {
                    addCommand(TreeAction(1))
                }
                addCommand(TreeAction(2))
            }
            // Spring and "naked" seasons add nothing after the opening kicks.
            listOf("spring", "naked").contains(season()) -> {
                this.treeSpine().setSlotAlpha("apple_1", 0f)
                this.treeSpine().setSlotAlpha("apple_2", 0f)
            }
            else -> {
                val repeats = random.nextInt(3, 6)
                // Inclusive range: repeats = 4 makes five random picks among kick, shake and
                // mega2.
                for (i3 in 0..repeats) {
                    var choice = random.nextInt(3)
                    // Outside summer a kick is replaced by a shake.
                    if (choice == 0 && !summerOnly.contains(season())) {
                        choice = 1
                    }
                    if (choice == 0) {
                        addCommand(TreeAction(0))
                    } else if (choice == 1) {
                        addCommand(TreeAction(1))
                    } else if (choice == 2) {
                        addCommand(ShakeMega2Action())
                    }
                }
                val inSummer = summerOnly.contains(season())
                // Only summer ends with apple collection, then either juggling or eating.
                if (inSummer) {
                    addCommand(TreeAction(6))
                    if (random.nextBoolean()) addCommand(TreeAction(4))
                    else addCommand(TreeAction(7))
                }
            }
        }
        // The tree_shake state is taken off the board in onExit.
        getEventBus().post(
            EventBus.Event("tree_shake", this, enabled = true)
        )
    }

    override fun onExit() {
        // Freeing the owner lets ReadyCondition admit the next visit.
        landscape().appleTree().setOwner(null)
        world.locks().release("tree_shake")
        getEventBus().remove("tree_shake")
    }

    override fun onIdle() {
        finish()
    }

    override fun onEvent(event: EventBus.Event) {
        // Tree shake events need no handling here.
    }

    private inner class ReadyCondition : ScriptTarget() {
        init {
            // Location 8 is also the point update() eases grandpa towards.
            setLocation(8)
            setExclusive(true)
            setDistance(-1f)
            setDirection(1)
        }

        override fun ownerScript(): Script = this@GrandpaAppleTree

        override fun isAvailable(): Boolean =
            this@GrandpaAppleTree.landscape().appleTree().owner() == null
    }

    /**
     * Index 1 and indices 4 to 7 always use the plain shakeAnimations entry; e.g. index 2 in
     * autumn gives "tree/shake_autumn_tree_mega".
     */
    private fun resolveAnimation(index: Int): String =
        when (index) {
            0 -> {
                if (season() == "winter") "tree/kick_winter_tree"
                else this.shakeAnimations[index]
            }
            2 -> {
                if (season() == "winter") "tree/shake_winter_tree_mega"
                else if (season() == "autumn") "tree/shake_autumn_tree_mega"
                else this.shakeAnimations[index]
            }
            3 -> {
                if (season() == "winter") "tree/shake_winter_tree_mega"
                else if (season() == "autumn") "tree/shake_autumn_tree_mega2"
                else this.shakeAnimations[index]
            }
            else -> this.shakeAnimations[index]
        }

    private fun treeRig(): SpineActor = landscape().appleTree().treeActor()

    /**
     * Every branch returns idleAnimations[index], so an index of 5 or more would be out of range;
     * callers only pass 0 to 3.
     */
    private fun animationName(index: Int): String =
        when (index) {
            0 -> this.idleAnimations[index]
            2 -> this.idleAnimations[index]
            3 -> this.idleAnimations[index]
            else -> this.idleAnimations[index]
        }

    private fun treeSpine(): SpineObject = treeRig().spineObject

    private fun appleRig(): SpineActor = landscape().appleTree().appleActor()

    /**
     * Apple clips exist only in winter and autumn; indices 0 and 1 share the winter kick clip.
     */
    private fun appleAnimationName(index: Int): String? =
        when (index) {
            0 -> if (season() == "winter") "kick_winter_tree" else null
            1 -> if (season() == "winter") "kick_winter_tree" else null
            2 -> {
                if (season() == "autumn") "shake_autumn_tree_mega"
                else if (season() == "winter") "shake_winter_tree_mega"
                else null
            }
            3 -> {
                if (season() == "autumn") "shake_autumn_tree_mega2"
                else if (season() == "winter") "shake_winter_tree_mega"
                else null
            }
            else -> null
        }

    companion object
}
