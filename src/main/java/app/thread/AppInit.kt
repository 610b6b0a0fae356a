/*
 * Thread checks: the caller must run on the main (UI) thread, or off it. Both need the system
 * context, which knows the main thread.
 */
package app.thread

import app.context.RsSystemContext

object AppInit {
    fun assertUiThread() = RsSystemContext.requireInstance.checkMainThread()

    fun assertMainThread() = assertUiThread()

    fun assertBackgroundThread() {
        if (RsSystemContext.requireInstance.isMainThread) throw IllegalThreadStateException("called on the main thread")
    }
}
