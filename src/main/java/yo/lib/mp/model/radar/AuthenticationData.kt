/*
 * The radar tile service's account: the user and password sent to its authorize call.
 */
package yo.lib.mp.model.radar

class AuthenticationData(val user: String, val password: String)
