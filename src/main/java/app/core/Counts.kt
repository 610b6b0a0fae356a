/*
 * The app's time source: the current time in milliseconds, and timeMillis, a clock that only runs
 * forward (time since boot), for measuring how long something lasted.
 */
package app.core

import android.os.SystemClock

object Counts {
    fun now(): Long = System.currentTimeMillis()

    fun timeMillis(): Long = SystemClock.elapsedRealtime()

    /** A seed for a random sequence of its own. */
    fun seed(): Long = System.nanoTime()
}
