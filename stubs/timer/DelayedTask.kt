/*
 * Stand-in for the engine library's delayed action: run(false) once its delay has passed in the
 * TimerQueue it was scheduled on, or run(true) when it is cancelled before that.
 */
package timer

abstract class DelayedTask(val delayMs: Long) {
    abstract fun run(isCancelled: Boolean)
}
