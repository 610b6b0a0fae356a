/*
 * Runs a swimming outing: grandpa leaves home, reaches node 18, jumps into the water, swims a few
 * random patrols, then comes ashore and walks back to node 2. setUp picks one of three approaches
 * and always ends the queue with JumpAction, while each updatePatrol call queues either one more
 * swim cycle or the return home. The inner ScriptCommands each drive one animation on track 0 and
 * finish when that entry completes. They share the splash actors and the swimDistance/swimTargetX
 * state. While in the water they recompute pseudo-Z every frame and clear it to NaN in onFinish.
 */
package grandpa

import app.action.SetGaitAction
import actions.WalkAction as GoToNodeAction
import actions.IdleAction
import actions.IdleBase
import actions.WalkAction
import sound.Sound
import command.DelayAction
import app.spine.ActivityParams
import app.spine.SpineActor
import geom.Vector2
import geom.Vector3
import walk.Gait as RunProfile
import rs.lib.mp.spine.SpineTrackEntry
import arena.command.ScriptCommand
import kotlin.math.sign
import kotlin.random.Random

class GrandpaSwimmingScene : GrandpaBase("grandpa_swimming") {
	
	override fun getWorldDepth(): Float {
		return super.getWorldDepth()
	}
	
	override fun setUp() {
		// The gait in place at setup is kept so that the sprint callback below and applyRunProfile
		// can restore it.
		defaultRunProfile = grandpa.gaitRun
		inertia.setMode(SpineActor.InertiaMode.INERTIA)
		var sp = grandpa.getSplash();
		sp.attach();
		splash = sp;
		var sp2 = grandpa.getSplashLoop();
		sp2.attach();
		splashLoop = sp2;
		var nav = navigation;
		// Node 2 is the home node: the view starts hidden here, HomeRunOutAction shows the actor
		// at the same node, and queueReturnHome walks back to it.
		var homeNode = nav.getNode(2);
		var homePos = homeNode.position
		grandpa.setWorldX(homePos.data[0]);
		grandpa.setWorldZ(homePos.data[1] + 2f);
		grandpa.setVisible(false);
		splashSound = arena.soundManager.getSound("village/splash_easy");
	
		grandpa.setOutfit(grandpa.getSwimOutfit())
		// Start flag 1 skips the approach and places the actor at node 18. Otherwise there is a
		// 70% chance of running out of the house and a 30% chance of walking out and testing the
		// water first.
		if (hasStartFlag(1)) {
			placeAtNode(18, 0f, 40f)
			setDirection2(2);
		} else if (Random.nextFloat() < 0.7f) {
			postCommand(IdleAction());
			postCommand(PrepareAction());
			postCommand(HomeRunOutAction());
			postCommand(SetGaitAction("run"));
			// The sprint gait is active only for the walk to node 18 and is restored right after,
			// so JumpAction starts while a "run" animation is current and takes its running
			// branch.
			addCallback {
				grandpa.gaitRun = grandpa.getSprintGait()
			}
			postCommand(WalkAction(18, Vector2(-50f, 40f)))
			addCallback {
				grandpa.gaitRun = defaultRunProfile
			}
			postCommand(SetGaitAction("walk"));
		} else {
			addCommand(GoOutsideCommand());
			if (landscapeView.getContext().getModel().moment.localTime < 12f && grandpaState.isFresh()) {
				postCommand(Stretch());
			}
			postCommand(SetGaitAction("walk"))
			postCommand(GoToNodeAction(18, Vector2(50f, 40f)))
			postCommand(TryWaterAction())
		}

		// This is queued on every path after the approach, so the jump always starts from node 18.
		postCommand(JumpAction());
	}

	override fun canInteract(): Boolean {
	
		return !weather.isRaining() && weather.isWarm();
	}
	
	/**
	 * One cycle is two legs of underwater delay (3–5 s), surfacing, floating (1–5 s), swimming and
	 * diving; the legs differ only in surface pose and in the swim target offset from node 40.
	 */
	private fun queueSwimPatrol() {
		postCommand(DelayAction(random.nextLong(3000L, 5000L)));
		postCommand(SurfaceAction(2));
		postCommand(IdleSwimAction(random.nextLong(1000L, 5000L)));
		postCommand(SwimAction(550));
		postCommand(DiveAction());
		postCommand(DelayAction(random.nextLong(3000L, 5000L)));
		postCommand(SurfaceAction(1));
		postCommand(IdleSwimAction(random.nextLong(1000L, 5000L)));
		postCommand(SwimAction(120));
		postCommand(DiveAction());
	}
	
	/**
	 * finishScene is called after all steps are queued, with the persistent Grandpa.Action last in
	 * line.
	 */
	private fun queueReturnHome() {
		postCommand(DelayAction(500L));
		postCommand(SurfaceAction(1));
		postCommand(ComeAshoreAction());
		addCallback({ grandpa.resetTrack() });
		postCommand(GoToNodeAction(2));
		postCommand(IdleAction());
		val action = createGoHomeCommand()
		action.setPersistent(true)
		postCommand(action);
		finishScene();
	}

	/**
	 * patrolCount starts at 2, 3 or 4. With 2, the first two calls queue swim cycles and decrement
	 * the count to 0, and the third call queues the return home.
	 */
	override fun updatePatrol() {
		if (patrolCount == 0) {
			queueReturnHome();
			return
		} else {
			queueSwimPatrol();
			patrolCount--
		}
	}

	/** Asked to wind up, he swims no more rounds: the next one takes him out of the water and home. */
	override fun requestExit(): Boolean {
		patrolCount = 0
		return true
	}

	override fun applyRunProfile() {
		grandpa.gaitRun = defaultRunProfile;
	}
	
	/**
	 * Float, swim and any home_out animation cut in instantly, swim_start blends over 0.2 s and
	 * run over 0.3 s. Swim to idle takes 0.5 s, and every other pair falls back to the base class.
	 */
	override fun getTransitionTime(cur: String, next: String): Float {
		
		if (next == "swimming/float") {
			return 0f;
		}
		if (next == "swimming/swim_start") {
			return 0.2f;
		}
		if (next == "swimming/swim") {
			return 0f;
		}
		if (next == "swimming/run") {
			return 0.3f;
		}
		if (cur == "swimming/swim" && next == "swimming/idle") {
			return 0.5f;
		}
		if (next.startsWith("home_out")) {
			return 0f;
		}
		return super.getTransitionTime(cur, next);
	}
	
	
	/**
	 * Both are assigned and attached in setUp; any action touching them before then throws.
	 */
	lateinit var splash: SpineActor
	lateinit var splashLoop: SpineActor
	/**
	 * The sign of swimDistance gives SwimAction its direction. Each SwimAction.start overwrites
	 * both fields.
	 */
	private var swimDistance = 0f;
	private var swimTargetX = 0f;
	private lateinit var splashSound: Sound;
	private lateinit var defaultRunProfile: RunProfile
	/**
	 * nextInt's upper bound is exclusive, so this yields 2, 3 or 4 swim cycles.
	 */
	private var patrolCount = Random.nextInt(2, 5);
	
		
	
	internal inner class DiveAction : ScriptCommand() {
			override val name: String = "dive"

			override fun start() {
				trackQueue.setAnimation(0, "swimming/dive", false);
				splash.setWorldX(spine.worldX);
				splash.worldY = 10f;
				splash.worldZ = spine.worldZ - 1f;
				// The splash sits one unit in front of the actor and its animation is queued with
				// a 0.6 s delay, so it appears partway through the dive.
				splash.spineObject.state.clearTrack(0);
				splash.spineObject.state.addAnimation(0, "animation2", false, 0.6f);
			}

			override fun update(dt: Float) {
				
				splashLoop.alpha = 0f;
				var track = spine.getTrack(0);
				if (track == null || track.isComplete) {
					finish();
					return
				}
				// Pseudo-Z follows the automatic value every frame while in the water; onFinish
				// clears it to NaN.
				spine.setPseudoZ(spine.computePseudoZ())
			}

			override fun onFinish() {
				spine.setPseudoZ(Float.NaN)
			}
		}

		internal inner class HomeRunOutAction : ScriptCommand() {
			override val name: String = "homeRunOut"

			override fun start() {
				setDirection2(2);
				val n = navigation.getNode(2);
				val pos = n.position;
				spine.setWorldX(pos.data[0]);
				spine.setWorldY(0f)
				spine.setWorldZ(pos.data[1])
				// Pseudo-Z stays fixed while running out of the house and is cleared in onFinish.
				spine.setPseudoZ(1219f);
				spine.setVisible(true);
				trackQueue.setAnimation(0, "home_out/home_out_run", false);
				// The door opens once and then queues a looping idle, both at the scene's
				// timeScale.
				village().house.door.play("open_home_out_run", timeScale);
				village().house.door.queue("idle", timeScale, true);
			}

			override fun update(dt: Float) {
				val track = spine.getTrack(0);
				if (track == null) {
					finish();
				} else if (track.isComplete) {
					finish();
				}
			}

			override fun onFinish() {
				spine.setPseudoZ(Float.NaN)
			}
		}

	internal inner class IdleSwimAction(l: Long) : IdleBase(l) {
			override val name2: String = "idleSwim"

			override fun start() {
				trackQueue.setAnimation(0, "swimming/idle", true);
			}

			override fun restoreDepth() {
				spine.setPseudoZ(spine.computePseudoZ())
			}

			override fun onFinish() {
				spine.setPseudoZ(Float.NaN)
			}
		}

		internal inner class JumpAction : ScriptCommand() {
			private var landed: Boolean = false
			private var splashFrame: Int = 0
			private lateinit var track: SpineTrackEntry
			override val name: String = "jump"

			override fun start() {
				// The branch depends on the previous animation. After a run, the splash comes at
				// frame 40 and the actor gets an x velocity of 1.5; from standing, the splash
				// comes at frame 70 with no added velocity.
				if (isRunning()) {
					splashFrame = 40;
					inertia.velocity = Vector3(1.5f, 0f, 0f);
					track = checkNotNull(trackQueue.play(0, ActivityParams("swimming/jump_after_run", false, mixDuration = 0f)));
				} else {
					splashFrame = 70;
					track = checkNotNull(trackQueue.setAnimation(0, "swimming/jump_water", false));
				}
			}

			override fun update(dt: Float) {
				val frame = track.currentFrame;
				// Velocity is eased toward zero at rate 2 each frame, so the running momentum dies
				// out during the jump.
				inertia.approachVelocity(Vector2(0f), 2f, dt);
				// the splash appears once the jump animation reaches the water
				if (!landed && frame > splashFrame) {
					landed = true;
					// The landed flag makes the splash and its sound fire once, 250 units ahead of
					// the actor's x.
					splash.setWorldX(spine.worldX + 250);
					splash.worldY = 10f;
					splash.worldZ = spine.worldZ;
					splash.isVisible = true;
					splash.spineObject.setAnimation(0, "animation", false, false);
					gameContext.playSound(splashSound);
				}
				if (track.isComplete) {
					// worldX is moved by 234.37498 only once, at completion, just before finish,
					// so the swim actions start from the shifted position.
					spine.setWorldX(spine.worldX + 234.37498f);
					finish();
				}
			}

			private fun isRunning(): Boolean {
				return spine.getFirstTrackName().startsWith("run");
			}
		}

		internal inner class SurfaceAction(private val poseIndex: Int) : ScriptCommand() {
			override val name: String = "surface"

			override fun start() {
				// The patrol uses pose 2 on the first leg and pose 1 on the second; the return
				// home uses 1.
				setDirection2(poseIndex)
				trackQueue.setAnimation(0, "swimming/float", false);
				splash.setWorldX(spine.worldX);
				splash.worldY = 10f;
				splash.worldZ = spine.worldZ - 1f;
				splash.spineObject.state.setAnimation(0, "animation2", false);
			}

			override fun update(dt: Float) {
				splashLoop.alpha = 0f;
				var track = spine.getTrack(0);
				if (track == null || track.isComplete) {
					finish();
					return
				}
				spine.setPseudoZ(spine.computePseudoZ())
			}

			override fun onFinish() {
				spine.setPseudoZ(Float.NaN)
			}
		}
		
	internal inner class SwimAction(private val startOffset: Int) : ScriptCommand() {
		override val name: String = "swim"
		
		override fun start() {
			val node = navigation.getNode(40);
			val pos = node.position;
			var xPos = pos.data[0];
			// For example, with node 40 at x 1000 and offset 550, the target is 1000 + 859.37 =
			// 1859.37. From x 1200 that gives swimDistance +659.37, so the actor swims right.
			swimTargetX = xPos + startOffset * 1.5624999f;
			swimDistance = swimTargetX - spine.worldX;
			trackQueue.setAnimation(0, "swimming/swim_start", false);
			trackQueue.addAnimation(0, "swimming/swim", true, true);
			splashLoop.spineObject.setAnimation(0, "animation", true, false);
			splashLoop.alpha = 0.5f;
			splashLoop.spineObject.setVisible(true);
		}

		override fun update(dt: Float) {
			// The step is 80 × 1.5624999 ≈ 125 units per second, scaled by animation speed and
			// signed toward the target.
			spine.setWorldX(spine.worldX + sign(swimDistance) * dt * 80f * 1.5624999f * timeScale)
			// The splash loop trails about 54.7 units behind the swimmer, on the side opposite the
			// direction of travel.
			splashLoop.worldX = spine.worldX - sign(swimDistance) * 35f * 1.5624999f;
			splashLoop.worldZ = spine.worldZ;
			// The target check runs after the move, so the actor may pass swimTargetX by up to one
			// frame's step.
			if (swimDistance > 0 && spine.worldX >= swimTargetX) {
				finish();
				splashLoop.alpha = 0f;
				return
			} else if (swimDistance < 0 && spine.worldX <= swimTargetX) {
				finish();
				splashLoop.alpha = 0f;
				return
			}
			spine.setPseudoZ(spine.computePseudoZ())
		}

		override fun onFinish() {
			spine.setPseudoZ(Float.NaN)
		}
	}

		
		internal inner class TryWaterAction : ScriptCommand() {
			override val name: String = "try_water"

			override fun start() {
				// The two testing-water animations are picked 50/50.
				if (random.nextBoolean()) {
					trackQueue.setAnimation(0, "swimming/testing_water", false);
				} else {
					trackQueue.setAnimation(0, "swimming/testing_water2", false);
				}
			}

			override fun update(dt: Float) {
				splashLoop.alpha = 0f;
				var track = spine.getTrack(0);
				if (track == null || track.isComplete) {
					finish();
				}
			}
		}
	
	inner class ComeAshoreAction : ScriptCommand() {
		override val name = "comeAshore"
		
				override fun start() {
					// stop the horizontal movement
					val velocity = inertia.velocity
					val target = Vector2(0f)
					// Only x and z of the velocity are zeroed; y is left unchanged.
					velocity.data[0] = target.data[0]
					velocity.data[2] = target.data[1]
					trackQueue.setAnimation(0, "swimming/get_out_of_water", false);
					trackQueue.addAnimation(0, "swimming/shake_after_water", false, true);
				}
		
				override fun update(dt: Float) {
					val current = spineObject.state.getCurrent(0);
					// The actor slides left at about 51.6 units per second only while
					// get_out_of_water plays, not during the queued shake.
					if (current?.animationName == "swimming/get_out_of_water") {
						spine.setWorldX(spine.worldX - dt * 33f * 1.5624999f);
					}
					var track = spine.getTrack(0);
					// A null entry does not finish this action; it waits for an entry that
					// completes.
					if (track != null && track.isComplete) {
						finish();
					}
				}
	}

	companion object
	
}
