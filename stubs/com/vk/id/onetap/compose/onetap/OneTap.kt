/*
 * Stand-in for the VK ID SDK's Compose one-tap button: a "Sign in with VK ID" button and one
 * button for each extra OAuth service; a tap signs the local test account in through VKID and
 * reports the outcome to the callbacks.
 */
package com.vk.id.onetap.compose.onetap

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth

@Composable
fun OneTap(
    onAuth: (OneTapOAuth?, AccessToken) -> Unit,
    onAuthCode: (AuthCodeData, Boolean) -> Unit = { _, _ -> },
    onFail: (OneTapOAuth?, VKIDAuthFail) -> Unit = { _, _ -> },
    oAuths: Set<OneTapOAuth> = emptySet(),
    vkidAuthParams: VKIDAuthUiParams = VKIDAuthUiParams.Builder().build(),
) {
    Column {
        (listOf<OneTapOAuth?>(null) + oAuths).forEach { oAuth ->
            Button(onClick = { VKID.instance.authorize(oAuth, vkidAuthParams, onAuth, onAuthCode, onFail) }) {
                Text(if (oAuth == null) "Sign in with VK ID" else oAuth.name)
            }
        }
    }
}
