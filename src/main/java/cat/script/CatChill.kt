/*
 * Idle behaviour for a cat. A standing cat may sit down on start, and each tick runs one weighted
 * choice between lounging and sunbathing, with sunbathing left out in winter. A random draw
 * against chanceThreshold then decides whether the script proceeds.
 */
package cat.script

import cat.lounge.CatLounge
import cat.sunbathe.CatSunbathe
import kotlin.random.Random
import sound.SoundNames
import arena.script.ActivityResult
import app.pose.ActorPose

class CatChill() : CatScript("CatChill") {
    private var chillEnabled: Boolean = true
    /**
     * The chance per tick of proceeding, currently 0.5.
     */
    private var chanceThreshold = 0.5f

    override fun acceptActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onStart() {
        // The sit-down happens only for a standing cat and only half the time;
        // setChillEnabled(false) must be called before onStart to suppress it.
        if (chillEnabled && catActor().pose == ActorPose.STAND && Random.nextFloat() < 0.5f) {
            launch(CatSitDown())
        }
    }

    override fun tick() {
        // Lounge and sunbathe carry equal 0.5 weights. In winter the list holds only the lounge
        // task.
        val tasks = mutableListOf<Pair<Float, () -> Unit>>(0.5f to { startLounge(this) })
        if (seasonId() != "winter") tasks.add(0.5f to { startSunbathe(this) })
        SoundNames.runWeighted(*tasks.toTypedArray())
        if (Random.nextFloat() < chanceThreshold) {
            proceed()
        }
    }

    private fun startLounge(it: CatChill) {
        it.launch(CatLounge())
    }

    private fun startSunbathe(it: CatChill) {
        it.launch(CatSunbathe())
    }

    fun setChillEnabled(value: Boolean) {
        chillEnabled = value
    }
}
