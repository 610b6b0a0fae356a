/*
 * Stand-in for the VK ID SDK's sign-in failures (the two the stand-in SDK reports).
 */
package com.vk.id

sealed class VKIDAuthFail(val description: String) {
    class Canceled(description: String) : VKIDAuthFail(description)
    class FailedApiCall(description: String) : VKIDAuthFail(description)

    override fun toString(): String = "${javaClass.simpleName}($description)"
}
