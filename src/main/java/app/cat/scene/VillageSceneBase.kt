/*
 * Base for two-actor village scenes: it binds the scene to actor A's village landscape, exposes
 * that landscape's stage, theme and navigation, and keeps a round counter that subclasses advance
 * and react to on even values.
 */
package app.cat.scene

import arena.script.Interaction
import level.LevelModel
import navigation.Navigation
import app.spine.SpineActor
import app.level.VillageArena
import app.level.VillageLandscape

/**
 * Base class for interactions between two actors in a village landscape.
 */
abstract class VillageSceneBase(
    actorA: SpineActor,
    actorB: SpineActor,
    startNow: Interaction.StartMode = Interaction.StartMode.BOTH
) : Interaction(
    actorA, actorB, startNow
) {
    val village: VillageLandscape

    /**
     * Tick counter; stays below 1000 and invokes [onCounterEven]
     * whenever it reaches an even value.
     */
    protected var counter = -1
        set(counter) {
            field = counter
            check(field <= 1000) { "counter=" + field }
            if (counter % 2 == 0) {
                onCounterEven()
            }
        }

    init {
        // The cast throws ClassCastException if actor A's landscape is not a VillageLandscape.
        village = actorA.getLandscape() as VillageLandscape
    }


    val stage: VillageArena
        get() = village.arena

    val theme: LevelModel
        get() = stage.levelModel

    val map: Navigation
        get() = stage.resourceSource

    /**
     * Because counter starts at -1, the first increment gives 0, and integer division maps
     * counters 0 and 1 both to halfCount 0.
     */
    protected val halfCount: Int
        get() = counter / 2

    protected open fun onCounterEven() {}
}
