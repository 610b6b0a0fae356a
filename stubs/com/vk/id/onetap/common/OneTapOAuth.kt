/*
 * Stand-in for the VK ID SDK's extra OAuth services offered beside the VK one-tap button.
 */
package com.vk.id.onetap.common

enum class OneTapOAuth { MAIL, OK }
