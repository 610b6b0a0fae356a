/*
 * Voices an actor now and then while another scene runs: from start until finish or cancel it
 * plays one of its sound names at random, waiting a random span of the time range between two
 * sounds. The waits run on arena time (the arena's event bus), so the script needs no ticking of
 * its own. The pig oinks with it, the cows moo with it.
 */
package arena.script

import app.script.Script
import math.TimeRange
import kotlin.random.Random

class OinkScript(private val actor: ArenaActor, private val names: Array<String>, private val range: TimeRange) : Script() {
    private var volume = 1f
    private val eventName = "oink@" + System.identityHashCode(this)
    private val listener = EventBus.EventListener<EventBus.Event> { onSoundDue() }

    fun setVolume(value: Float) {
        volume = value
    }

    override fun onStart() {
        actor.arena.eventBus.subscribe(eventName, listener)
        scheduleNext()
    }

    /** Nothing is queued: the script runs until it is finished or cancelled from outside. */
    override fun think() {}

    override fun onFinish() {
        val bus = actor.arena.eventBus
        bus.cancel(eventName)
        bus.unsubscribe(listener)
    }

    private fun onSoundDue() {
        if (!running) return
        actor.getLandscape().playSound(names.random(), volume)
        scheduleNext()
    }

    private fun scheduleNext() {
        actor.arena.eventBus.post(EventBus.Event(eventName, this), range.min + (Random.nextFloat() * (range.max - range.min)).toLong())
    }
}
