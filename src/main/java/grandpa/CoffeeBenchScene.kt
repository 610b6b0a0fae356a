/*
 * Runs a coffee break on the bench at node 34: the actor comes out of home, sits, plays weighted
 * snack animations for a random 60–120 s, then walks back to node 2. setUp either places the actor
 * at the bench directly or queues the home-out and the walk and sit animations. Each updatePatrol
 * call checks elapsedTime against idleDuration to choose between one more snack animation and the
 * trip home. stop clears the home transition and the snack.
 */
package grandpa

import actions.IdleAction
import geom.Vector2
import app.bench.BenchController
import app.level.Human
import grandpa.GrandpaBase.GoOutsideCommand as HomeOutCommand
import village.EnterHomeCommand as HomeInCommand
import village.human.HomeAnimations
import village.human.SceneBase
import util.WeightedRandom
import kotlin.random.Random

abstract class CoffeeBenchScene : SceneBase {
	private var idleDuration: Long = 0

	constructor(id: String) : super(id) {
        // nextLong's upper bound is exclusive, so this gives 60000–119999 ms.
        idleDuration = Random.nextLong(60000L, 120000L);
    }

	override fun canInteract(): Boolean {
		return !weather.isRaining();
	}
	
	override fun canPlayBaseAnim(baseAnim: String): Boolean {
		return false;
	}

	override fun setUp() {
		setDirection2(1); 
		// This transition pair stays set until stop clears it.
		(man as? Grandpa)?.setHeadPose(HomeAnimations("coffee/home_out", "coffee/home_in"));
		
		if (hasStartFlag(1)) {
			placeAtOffset(34, getBenchPosition());
		} else {
			val projection = landscapeView.requireProjector();
			var homeNode = navigation.getNode(2);
			var homePos = homeNode.position
			var benchNode = navigation.getNode(34);
			var benchPos = benchNode.position;
			var benchScreenPos = projection.toScreen(Vector2(benchPos.add(getBenchPosition())));
			var offset = projection.toWorld(benchScreenPos).sub(Vector2(homePos.data[0], 0f)).div(arenaActor.scale)
			offset.data[1] = -offset.data[1];
			postCommand(IdleAction());
			postCommand(PrepareAction());
			postCommand(HomeOutCommand());
			addCallback({
				man.playAnimation(man.getIdleAnimation());
				man.setDirection(1);
			});
			playAnimation("coffee/walk_to_bench");
			addCallback({
				// After the walk animation, the position snaps to node 34 plus the bench offset
				// before sitting.
				arenaActor.setWorldPositionXZ(navigation.getNode(34).position.add(getBenchPosition()));
			});
			playAnimation("coffee/sit");
		}
	}
	
	private fun chooseCoffeeItem() {
		val item = Snacks.getAll().random(Random)
		man.spineObject.setAttachment("snack", item);
	}
	
	fun getBenchPosition():Vector2 {
		return Vector2(BenchController.positions().getValue(if (man is Grandpa) Human.GRANDPA else Human.GRANDMA).toFloat(), 0f);
	}

	override fun stop() {
		super.stop();
		(man as? Grandpa)?.setHeadPose(null);
		man.spineObject.setAttachment("snack", null);
	}

	override fun updatePatrol() {
		if (elapsedTime > idleDuration) {
			// Before standing, the position is snapped to the bench; once the stand ends, it jumps
			// to node 2 facing direction 2 for the walk home.
			arenaActor.setWorldPositionXZ(navigation.getNode(34).position.add(getBenchPosition()));
			man.setDirection(1);
			playAnimation("coffee/stand");
			addCallback({
				man.setDirection(2);
				arenaActor.setWorldPositionXZ(navigation.getNode(2).position);
			});
			playAnimation("coffee/walk_to_home");
			postCommand(IdleAction());
			postCommand(HomeInCommand());
			finishScene();
		} else {
			// A snack item is chosen only when the eating animation is picked, through a callback
			// that runs in queue order.
			val animation = WeightedRandom(*getSnackAnimations().map { it.second to it.first }.toTypedArray()).pick()
			if (animation == "coffee/idle_eat_snack") {
				addCallback({ chooseCoffeeItem() });
			}
			playAnimation(animation);
		}
	}
	
	/**
	 * Each pair is an animation name and its weight for WeightedRandom.
	 */
	protected abstract fun getSnackAnimations(): Array<Pair<String, Float>>

	companion object
}
