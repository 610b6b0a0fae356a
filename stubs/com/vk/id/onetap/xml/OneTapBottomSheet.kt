/*
 * Stand-in for the VK ID SDK's one-tap bottom sheet view. show() stands for the sheet opening and
 * the user tapping "continue": the local test account is signed in through VKID with the set
 * parameters and the outcome goes to the set callbacks.
 */
package com.vk.id.onetap.xml

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth

class OneTapBottomSheet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var params = VKIDAuthUiParams.Builder().build()
    private var onAuth: (OneTapOAuth?, AccessToken) -> Unit = { _, _ -> }
    private var onAuthCode: (AuthCodeData, Boolean) -> Unit = { _, _ -> }
    private var onFail: (OneTapOAuth?, VKIDAuthFail) -> Unit = { _, _ -> }

    fun setAuthParams(params: VKIDAuthUiParams) {
        this.params = params
    }

    fun setCallbacks(
        onAuth: (OneTapOAuth?, AccessToken) -> Unit,
        onAuthCode: (AuthCodeData, Boolean) -> Unit = { _, _ -> },
        onFail: (OneTapOAuth?, VKIDAuthFail) -> Unit = { _, _ -> },
    ) {
        this.onAuth = onAuth
        this.onAuthCode = onAuthCode
        this.onFail = onFail
    }

    fun show() {
        VKID.instance.authorize(null, params, onAuth, onAuthCode, onFail)
    }
}
