/*
 * Stand-in for the VK ID SDK's access token: the token, the OpenID ID token, the VK user id and
 * the granted scopes.
 */
package com.vk.id

class AccessToken(val token: String, val idToken: String?, val userID: Long, val scopes: Set<String>?)
