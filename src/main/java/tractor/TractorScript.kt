/*
 * The tractor drives across on its level; a variant above 0 plays that variant's clip on the way.
 * Variant 4 pulls the pig on skis: the pig rides along at the tractor's place, playing its ski
 * clips (TractorSkiScript), from the start of the drive until the tractor is gone.
 */
package tractor

import app.level.VillageArena
import app.pig.TractorSkiScript
import app.script.Script
import creature.VisitScript

class TractorScript : VisitScript("tractor") {
    private var variant = 0
    private var ski: TractorSkiScript? = null

    fun setVariant(value: Int) {
        variant = value
    }

    override fun onStart() {
        if (variant == 4) startSki() else if (variant > 0) addPlay("variant_$variant")
        super.onStart()
        ski?.let { s ->
            // The ski loop ends after its clip in play, and the drive with it.
            addCallback { s.complete() }
            addScript(Script.AwaitScript(s))
        }
    }

    private fun startSki() {
        val pig = (arenaActor.arena as VillageArena).pig
        val s = TractorSkiScript()
        ski = s
        pig.show()
        pig.runScript(s)
    }

    /** The pig keeps to the tractor while it skis behind it. */
    override fun onTick(delta: Long) {
        val s = ski ?: return
        if (!s.isRunning) return
        val pig = s.arenaActor
        pig.direction = arenaActor.direction
        pig.worldX = arenaActor.worldX
        pig.worldZ = arenaActor.worldZ
    }

    override fun onFinish() {
        super.onFinish()
        if (isCancelled) ski?.cancel()
    }
}
