/*
 * Grazing activity for the cow. It walks with a "graze" gait that plays graze/walk at speed scale
 * 0.26 with leg values scaled by the projected scale, and goes back to the "walk" gait for
 * ordinary walking.
 */
package app.village.cow

import app.cattle.graze.GrazeActivity
import walk.Gait as GaitDefinition
import app.spine.LegSelector

internal class CowGraze : GrazeActivity("cow_graze") {
    init {
        setGrazeThreshold(0.02f)
    }

    override fun playWalkAnimation() {
        arenaActor.gaitName = "walk"
    }

    override fun setupGrazeAnimation() {
        val actor = arenaActor
        val gait = GaitDefinition("graze")
        gait.setWalkAnimation("graze/walk")
        gait.setSpeedScale(0.26f)
        gait.setSpeedLegs(LegSelector(arenaActor.getProjectedScale() * 62.47f))
        gait.setPhaseLegs(LegSelector(arenaActor.getProjectedScale() * 132f, arenaActor.getProjectedScale() * 68f))
        actor.setGait(gait)
    }

    /**
     * Returns true and ends (raising the head, back to the walk gait) only when the parent is a
     * CowWanderBehavior and its tryAbduction succeeds, and returns false otherwise.
     */
    override val canInterrupt: Boolean get() {
        val behavior = parent as? CowWanderBehavior
        if (behavior != null && behavior.tryAbduction()) {
            requestNext()
            return true
        }
        return false
    }

    companion object {
    }
}
