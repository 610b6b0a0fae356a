/*
 * Thread checks: checkMainThread() throws unless called on the main thread.
 */
package threading

import engine.Engine

object ThreadChecks {
    fun checkMainThread() = Engine.mainThread().checkThread()
}
