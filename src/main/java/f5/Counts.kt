/*
 * Main-thread guard: check() throws unless called on the main thread; post() runs an action on
 * it. It also counts the share requests of this run (increment()).
 */
package f5

import rs.core.thread.ThreadManager

class Counts private constructor() {
    var shareCount = 0
        private set

    fun check() = ThreadManager.getMainThread().checkThread()

    fun post(action: () -> Unit) = ThreadManager.getMainThread().post(action)

    fun increment() {
        shareCount++
    }

    companion object {
        private val instance = Counts()

        fun instance(): Counts = instance
    }
}
