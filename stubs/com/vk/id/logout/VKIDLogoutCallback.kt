/*
 * Stand-in for the VK ID SDK's logout callback.
 */
package com.vk.id.logout

interface VKIDLogoutCallback {
    fun onSuccess()

    fun onFail(fail: VKIDLogoutFail)
}
