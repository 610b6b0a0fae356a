/*
 * Stand-in for the engine library's deferred action: invalidate() marks the action dirty and runs it
 * once on the creating thread's next turn, however many times it was invalidated before that.
 */
package rs.core.thread

class InvalidateAction(private val action: () -> Unit, val name: String) {
    private val thread = ThreadController.current()
    private var pending = false

    fun invalidate() {
        if (pending) return
        pending = true
        thread.post {
            pending = false
            action()
        }
    }
}
