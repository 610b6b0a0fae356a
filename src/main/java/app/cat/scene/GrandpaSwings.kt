/*
 * Runs a swing scene in which grandpa and grandma play matched rounds, each round queuing a
 * barrier and then a start, default, transition or finish clip for the actor while the shared
 * swing plays its own clip. Every ready call from either actor advances the base counter, so both
 * actors in one round see the same halfCount and branch the same way. At construction a random
 * round count is fixed, and in half the cases so is a middle round where the scene switches to
 * mega clips. After that switch, the default and finish clips use mega names. The inner behaviors
 * compare activities against baseAnim, and IdleBehavior holds stage.timeline.owner as an exclusive
 * claim from enter to exit.
 */
package app.cat.scene

import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
import arena.command.BarrierCommand
import arena.command.SingleAnimationCommand
import app.grandma.GrandmaScript as GrandmaAction
import app.grandma.GrandmaActor
import grandpa.Grandpa
import grandpa.GrandpaBase
import spot.Spot.SpotKind
import app.script.Script
import swing.SwingHandle
import village.human.ServerRequestFactory
import app.action.EndAction
import app.util.IdSource
import app.level.IdleTarget

class GrandpaSwings(val grandpa: Grandpa, private val grandma: GrandmaActor) : VillageSceneBase(grandpa, grandma) {
        /**
         * Round at which both actors play their finish clips, drawn once from
         * IdSource.nextInt(3, 15).
         */
        private val finishCount: Int
        private var finishAnim: String = "swings/finish"
        private var finishMegaAnim: String = "swings/finish_mega"
        /**
         * toMega is true only for the single transition round, while isMega stays true from that
         * round on.
         */
        private var toMega: Boolean = false
        private var isMega: Boolean = false
        /**
         * Activity name that both behaviors match against.
         */
        val baseAnim: String = "swings"

        override fun name(): String = baseAnim

        /** The sides are grandma's GoBehavior and grandpa's IdleBehavior. */
        override fun sideScript(role: ScriptArenaActor): ScriptArenaActor =
            part(role, if (role is GrandpaBase) IdleBehavior() else GoBehavior())
        var level: Int = 1
            private set
        private val radius: Int = 8
        private var swingType: SpotKind = SpotKind.TREE

        // Half count at which the swinging turns into the mega variant, or -1 for never.
        private val megaTrigger: Int

        init {
            val nextInt = IdSource.nextInt(3, 15)
            this.finishCount = nextInt
            // Example: finishCount 11 gives megaTrigger 5 when the float is below 0.5, using
            // integer division; otherwise it is -1, so toMega is never set.
            this.megaTrigger = if (IdSource.nextFloat() < 0.5f) nextInt / 2 else -1
        }

        /**
         * Grandma is detached only when she sits on the swing, then the swing returns to its idle
         * clip.
         */
        override fun onStop() {
            if (swingHandle.hasAttachedActor(grandma)) {
                swingHandle.detachActor(grandma)
            }
            swingHandle.setAnimation("idle")
            stage.timeline.setInUse(false)
        }

        /**
         * Marks the timeline in use, resets the grandpa finish clip, picks one of two grandma mega
         * finish clips at random, and attaches grandma to the swing at behind_trunk.
         */
        protected override fun onStart() {
            stage.timeline.setInUse(true)
            finishAnim = "swings/finish"
            finishMegaAnim = if (IdSource.nextBoolean()) "swings/finish_mega" else "swings/finish_mega2"
            swingHandle.attachActor(grandma, "behind_trunk", "behind_trunk")
        }

        override fun runFirst(s: ScriptArenaActor) {
            require(s is GrandpaBase)
            // The increment runs onCounterEven on even values before the branches below read
            // halfCount and toMega. Example: counter -1 becomes 0, so halfCount is 0 and this
            // actor starts; the partner's call makes it 1, still halfCount 0.
            counter = counter + 1
            if (halfCount == 0) {
                s.addCommand(BarrierCommand())
                s.addCommand(
                    SwingAnimation("swings/start")
                )
            } else if (halfCount >= finishCount) {
                s.addCommand(BarrierCommand())
                if (isMega) {
                    s.addCommand(
                        SwingAnimation("swings/finish_mega")
                    )
                } else {
                    // The actor plays finishAnim, but the override makes the swing itself play
                    // swings/finish.
                    val animation = SwingAnimation(finishAnim)
                    animation.setOverrideAnim("swings/finish")
                    s.addCommand(animation)
                }
                // After the finish clip the controller is released and extractAI is called, which
                // ends this actor's part.
                s.addCallback {
                    run {
                        s.controller.release()
                        s.arenaActor.exitActivity()
                        s.extractAI()
                    }
                }
            } else if (toMega) {
                s.addCommand(BarrierCommand())
                s.addCommand(
                    SwingAnimation("swings/default_to_mega")
                )
            } else {
                s.addCommand(BarrierCommand())
                s.addCommand(
                    SwingAnimation(defaultAnimName)
                )
            }
        }

        override fun runSecond(s: ScriptArenaActor) {
            require(s is GrandmaAction)
            counter = counter + 1
            // Mirrors runFirst on the same counter, so both actors take the same branch in a
            // round.
            if (halfCount == 0) {
                s.addCommand(BarrierCommand())
                s.addCallback {
                    // Intentional no-op
                }
                s.addPlayBlended("swings/start")
            } else if (halfCount >= finishCount) {
                s.addCommand(BarrierCommand())
                // The mega finish uses the clip picked at random in
                // onStart; otherwise finishAnimName resolves to
                // swings/finish because isMega is false.
                s.addPlayBlended(
                    if (isMega) finishMegaAnim else finishAnimName
                )
                s.addCallback {
                    run {
                        // Grandma leaves the swing before her controller is released.
                        if (swingHandle.hasAttachedActor(grandma)) {
                            swingHandle.detachActor(grandma)
                        }
                        s.controller.release()
                        s.arenaActor.exitActivity()
                        s.extractAI()
                    }
                }
            } else if (toMega) {
                s.addCommand(BarrierCommand())
                s.addPlayBlended("swings/default_to_mega")
            } else {
                s.addCommand(BarrierCommand())
                s.addPlayBlended(defaultAnimName)
            }
        }

        override fun onCounterEven() {
            // Runs once per round, on the even counter. Example: finishCount 10 and megaTrigger 5.
            // At counter 10 toMega is true and isMega latches. At counter 12 toMega clears and the
            // default clips become mega until halfCount 10 finishes.
            toMega = megaTrigger != -1 && halfCount == megaTrigger
            if (toMega) {
                check(megaTrigger < finishCount)
                isMega = true
            }
        }

        /**
         * Actor animation command that also drives the shared swing: on start, the swing plays
         * overrideAnim if one is set, otherwise the command's own clip.
         */
        inner class SwingAnimation(animName: String) : SingleAnimationCommand(
            animName
        ) {
            private var overrideAnim: String? = null
            fun setOverrideAnim(overrideAnim: String?) {
                this.overrideAnim = overrideAnim
            }

            public override fun start() {
                super.start()
                swingHandle.setAnimation(
                    overrideAnim ?: animName
                )
            }
        }

        companion object

        /**
         * Read from the stage timeline on every access, not cached.
         */
        val swingHandle: SwingHandle
            get() = stage.timeline.swing
        private val finishAnimName: String
            private get() = if (isMega) "swings/finish_mega" else "swings/finish"
        /**
         * Switches to the mega loop once isMega has latched.
         */
        private val defaultAnimName: String
            private get() = if (isMega) "swings/default_mega" else "swings/default"

        inner class GoBehavior : ScriptTarget() {

            override fun createScript(): Script {
                return object : GrandmaAction("go") {
                    override fun doStart() {
                        arenaActor.enterGoingActivity()
                    }

                    override fun onUpdate() {
                        // If either the running spine or grandpa has left the swings activity, a
                        // looping IdleTarget is run and EndAction ends this action.
                        // Otherwise, while grandpa is on his way to the swings, idle/0 is played.
                        if (!arenaActor.isActivityAssigned(this@GrandpaSwings.baseAnim) || !this@GrandpaSwings.grandpa.isActivityAssigned(this@GrandpaSwings.baseAnim)) {
                            val cmd: ScriptTarget = IdleTarget()
                            cmd.setLoop(true)
                            runScript(ServerRequestFactory(cmd))
                            addCommand(EndAction())
                        } else if (this@GrandpaSwings.grandpa.goingActivity == this@GrandpaSwings.baseAnim) {
                            addPlayBlended("idle/0")
                        }
                    }

                    override fun allowsBaseOverride(baseAnim: String): Boolean {
                        return false
                    }
                }
            }

            init {
                setLevel(this@GrandpaSwings.level)
                setRadius(this@GrandpaSwings.radius)
                setSpeed(-1f)
                setLoop(true)
            }
        }

        inner class IdleBehavior : ScriptTarget() {

            /**
             * The swing is free whenever no one owns the timeline.
             */
            override fun isAvailable(): Boolean {
                return this@GrandpaSwings.stage.timeline.owner == null
            }

            override fun createScript(): Script {
                return object : GrandpaBase("grandpa_swings") {
                    override fun onEnter() {
                        // The check fails if another controller already holds the timeline, and
                        // onExit always clears the claim.
                        check(this@GrandpaSwings.stage.timeline.owner == null) { "owner=" + this@GrandpaSwings.stage.timeline.owner?.getName() }
                        this@GrandpaSwings.stage.timeline.owner = voiceController
                        arenaActor.enterGoingActivity()
                    }

                    override fun onExit() {
                        this@GrandpaSwings.stage.timeline.owner = null
                    }

                    override fun onUpdate() {
                        // While both are in the swings activity, grandpa scratches his head as
                        // long as grandma is on her way to it; otherwise the scene is completed through a
                        // callback.
                        if (arenaActor.isActivityAssigned(this@GrandpaSwings.baseAnim) && voiceController.isActivityAssigned(this@GrandpaSwings.baseAnim)) {
                            if (voiceController.goingActivity == this@GrandpaSwings.baseAnim) {
                                addPlayBlended("mini_scene/scratch_head")
                            } else {
                                addCallback { this@GrandpaSwings.attach(this) }
                            }
                        } else {
                            val cmd: ScriptTarget = IdleTarget()
                            cmd.setLoop(true)
                            runScript(ServerRequestFactory(cmd))
                            addCommand(EndAction())
                        }
                    }

                    override fun canPlayWalkAnim(baseAnim: String): Boolean {
                        return false
                    }
                }
            }

            init {
                setRadius(this@GrandpaSwings.radius)
                setSpeed(1f)
                setLevel(this@GrandpaSwings.level)
                setLoop(true)
            }
        }
    }
