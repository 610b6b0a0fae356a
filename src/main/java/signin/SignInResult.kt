/*
 * The outcome of a sign-in read from an activity result: the token for the comments server, or
 * null and the reason.
 */
package signin

class SignInResult(val token: String?, val error: String? = null)
