/*
 * Main-thread guard: check() throws unless called on the main thread.
 */
package f5

import rs.core.thread.ThreadManager

class Counts private constructor() {
    fun check() = ThreadManager.getMainThread().checkThread()

    companion object {
        private val instance = Counts()

        fun instance(): Counts = instance
    }
}
