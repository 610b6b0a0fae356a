/*
 * Stand-in for the VK ID SDK's auth code result: the code and the device id that go to the
 * server that exchanges the code.
 */
package com.vk.id.auth

class AuthCodeData(val code: String, val deviceId: String)
