/*
 * Platform switches: whether Google sign-in hands over an id token (true) or an access token
 * (false).
 */
package platform

object Platform {
    var idTokenSignIn = true

    fun useIdTokenSignIn(): Boolean = idTokenSignIn
}
