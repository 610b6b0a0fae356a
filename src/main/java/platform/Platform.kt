/*
 * How the app runs: in a UI test (the window then leaves landscape syncing to the test) or as a
 * layout preview; and whether Google sign-in hands over an id token (true) or an access token.
 */
package platform

object Platform {
    var isTestMode = false
    var isPreviewMode = false
    var idTokenSignIn = true

    fun useIdTokenSignIn(): Boolean = idTokenSignIn
}
