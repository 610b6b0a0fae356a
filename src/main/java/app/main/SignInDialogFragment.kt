/*
 * Shows a dialog that hosts a Compose one-tap sign-in button from the VK ID library and handles
 * its three outcomes. onCreateDialog places a ComposeView inside an AlertDialog. The composable
 * builds auth parameters whose PKCE code challenge comes from codeVerifier, so that same verifier
 * must go with any auth code sent on. A received access token starts a SignInWithIdTokenTask. A
 * received auth code is posted as a multipart form, together with the verifier and a commenter
 * token, to the comments server's callback URL. Failures are only logged.
 */
package app.main

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import app.comments2.SignInWithIdTokenTask
import app.vkid.VkIdAuthProvider
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.OneTap
import commento.web.CommentoWebClient
import domain.DomainResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.Request
import concurrent.AppScopes
import http.HttpClientProvider
import rs.core.log
import rs.core.severe
import rs.core.task.TaskEvent
import yo.lib.mp.model.commento.CommentsServer

class SignInDialogFragment : DialogFragment() {

    /**
     * Created once per fragment instance and reused for both the challenge and the form post. A
     * new verifier would not match the challenge already sent.
     */
    val codeVerifier = VkIdAuthProvider.generateVerifier()
    val authViewModel by lazy { createViewModel() }

    private val providerName: String = "google-signin"

    private fun startTokenSignIn(auth: OneTapOAuth?, token: AccessToken) {
        log("VK-ID token received")
        log("userId=${VKID.instance.accessToken?.userID}")
        val task = SignInWithIdTokenTask(token.token, "vk_callback")
        // The finish callback only logs task.error, whatever the outcome.
        task.setOnFinishCallbackFun { onSignInError(task, it) }
        task.start()
    }

    private fun onSignInError(task: SignInWithIdTokenTask, e: TaskEvent) {
        log("signIn.error=${task.error}")
    }

    private fun onAuthCodeReceived(data: AuthCodeData, completed: Boolean) {
        AppScopes.mainScope().launch {
            // The commenter token is fetched on the IO dispatcher. If the client yields no token,
            // the coroutine returns and nothing is posted.
            val commenterToken = withContext(Dispatchers.IO) {
                authViewModel.newToken()?.token()
            } ?: return@launch
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("codeVerifier", codeVerifier)
                .addFormDataPart("code", data.code)
                .addFormDataPart("deviceId", data.deviceId)
                .addFormDataPart("commenterToken", commenterToken)
                .build()
            val domain = DomainResolver.resolveDomain("#russian")
            val url = CommentsServer.baseUrlForDomain(domain) + "oauth/sampleapp/vk_callback"
            val request = Request.Builder().url(url).post(body).build()
            log("** url=$url")
            try {
                // Any exception from the call or from reading the body is logged as severe and not
                // rethrown. The body is read only when the response is successful.
                withContext(Dispatchers.IO) {
                    HttpClientProvider.client().newCall(request).execute().use { response ->
                        log("** response ok=${response.isSuccessful}\nresponse code=${response.code}\nmessage=${response.message}")
                        if (response.isSuccessful) {
                            response.body?.contentType()?.toString()
                            log("** body=${response.body?.string()}")
                        }
                    }
                }
            } catch (e: Exception) {
                severe("**\n$e")
            }
        }
    }

    private fun onAuthFailed(auth: OneTapOAuth?, fail: VKIDAuthFail) {
        severe("VK-ID token failed, failure: $fail")
    }

    @Composable
    fun ScreenWithVkIdButton() {
        val coroutineScope = rememberCoroutineScope()
        Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            val authParams = VKIDAuthUiParams.Builder().apply {
                // Requests the personal-info and email scopes. codeChallenge is derived from
                // codeVerifier so the server can check the verifier posted later.
                scopes = setOf("vkid.personal_info", "email")
                codeChallenge = VkIdAuthProvider.codeChallenge(codeVerifier)
            }.build()
            // Offers mail and OK as extra OAuth options. Each outcome is routed by function
            // reference to the matching method above.
            OneTap(
                onAuth = ::startTokenSignIn,
                onAuthCode = ::onAuthCodeReceived,
                onFail = ::onAuthFailed,
                oAuths = setOf(OneTapOAuth.MAIL, OneTapOAuth.OK),
                vkidAuthParams = authParams,
            )
        }
    }

    private fun createViewModel(): CommentoWebClient = CommentoWebClient()
    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val composeView = ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                MaterialTheme {
                    ScreenWithVkIdButton()
                }
            }
        }
        return builder.setView(composeView).create()
    }
}
