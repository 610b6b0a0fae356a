/*
 * An actor whose path the arena can trace on screen for debugging: the arena keeps the trace
 * shape on it while tracing is on.
 */
package actor

import rs.lib.mp.pixi.TraceShape

interface TraceableActor {
    var trace: TraceShape?

    fun getName(): String
}
