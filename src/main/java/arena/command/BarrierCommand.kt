/*
 * Holds every AI-driven pending actor at a barrier and releases them together: each update waits
 * until all of them sit on a BarrierCommand, then completes the other actors' barriers and
 * finishes its own.
 */
package arena.command

import log.DebugLogger

class BarrierCommand : ScriptCommand() {

    override val name = "Barrier"

    override fun doCancel() {
    }

    override fun doDispose() {
    }

    override fun update(dt: Float) {
        // Released (by a partner), it stays its script's current command until that script's next
        // update: it must not release the partner's next barrier meanwhile.
        if (isFinished) return
        // wait until every actor with an AI function has reached a barrier
        if (arenaActor.pendingCallbacks.any { it.aiFunc != null && (it.processor.getCurrentType() != BarrierCommand::class) }) {
            return
        }
        arenaActor.pendingCallbacks.forEach { actor ->
            if (actor != arenaActor && actor.aiFunc != null) {
                if (actor.processor.getCurrent() is BarrierCommand) {
                    // The owning actor is skipped here because its barrier ends through finish()
                    // below.
                    actor.processor.finishCurrent()
                } else {
                    DebugLogger.putString("actor", spine.name)
                    DebugLogger.putString("script", arenaActor.toString())
                    throw IllegalStateException("currentCommand is not CommandBarrier")
                }
            }
        }
        finish()
    }

}
