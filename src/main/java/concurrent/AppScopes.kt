/*
 * The app's long-lived coroutine scopes: mainScope() runs on the main thread, global() on the
 * shared background pool. Neither is ever cancelled; a failing job does not cancel the others.
 */
package concurrent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AppScopes {
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val global = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun mainScope(): CoroutineScope = main

    fun global(): CoroutineScope = global
}
