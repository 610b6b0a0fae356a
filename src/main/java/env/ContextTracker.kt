/*
 * Keeps the landscape context that is ready last, for code outside the window that needs it.
 */
package env

import yo.lib.mp.gl.landscape.context.LandscapeContext

object ContextTracker {
    var current: LandscapeContext? = null
        private set

    fun onContextReady(context: LandscapeContext) {
        current = context
    }
}
