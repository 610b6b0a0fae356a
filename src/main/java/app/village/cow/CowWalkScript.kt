/*
 * Actor script named "walk" that keeps the cow mooing while it runs. On start, a MooScript plays
 * cow moo sounds at volume 2 with pauses from 1000 to 30000 ms. The MooScript is cancelled when
 * this script ends.
 */
package app.village.cow

import arena.script.ScriptArenaActor as ActorScript

import math.TimeRange

import arena.script.OinkScript as MooScript

class CowWalkScript : ActorScript("walk") {
    private lateinit var scriptMoos: MooScript

    init {
        id = "ScriptCowWalkThrough"
    }

    val cow: Cow get() = actor as Cow

    override fun onFinish() {
        // Expects onStart to have run first; otherwise scriptMoos is uninitialised and this call
        // throws.
        scriptMoos.cancel()
    }

    override fun onStarting() {
        // A walk through given no target goes on to the edge of the view the cow faces.
        if (!hasTargetX()) setTargetX(cow.getOffscreenX(cow.direction))
        super.onStarting()
    }

    override fun onStart() {
        scriptMoos = MooScript(cow, Cow.allBodySkins, TimeRange(1000L, 30000L))
        scriptMoos.setVolume(2f)
        scriptMoos.start()
    }

    companion object {
    }
}
