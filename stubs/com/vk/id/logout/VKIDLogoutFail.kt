/*
 * Stand-in for the VK ID SDK's logout failures (the stand-in SDK reports only a missing session).
 */
package com.vk.id.logout

sealed class VKIDLogoutFail(val description: String) {
    class NotAuthenticated(description: String) : VKIDLogoutFail(description)
}
