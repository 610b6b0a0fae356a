/*
 * How the app runs: in a UI test (the window then leaves landscape syncing to the test) or as a
 * layout preview; whether the landscape's scene timers are held; and whether Google sign-in hands
 * over an id token (true) or an access token.
 */
package platform

import rs.core.event.ObservableValue

object Platform {
    var isTestMode = false
    var isPreviewMode = false
    val suppressTimers = ObservableValue(false)
    var idTokenSignIn = true

    fun useIdTokenSignIn(): Boolean = idTokenSignIn
}
