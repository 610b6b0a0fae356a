/*
 * Signs in with a Google token in three chained requests. It fetches a fresh commenter token,
 * sends the Google callback pairing that token with the Google token, then downloads the commenter
 * profile. Each handler starts the next step only when its own step succeeded. A failure anywhere
 * therefore stops the chain, and the later lateinit fields stay unset. commenterToken and
 * commenter hold the results.
 */
package app.comments2

import app.net.GoogleCallbackTask
import app.net.ServerRequestFactory
import app.util.ensureInit
import requests.Commenter
import requests.CommenterResponse
import requests.CommenterTokenBody
import requests.NewTokenResult
import rs.core.RsError
import rs.core.p
import rs.core.json.JsonDownloadTask as JsonLoadTask
import rs.core.json.JsonRequestTask
import rs.core.task.CompositeTask
import yo.lib.mp.model.commento.CommentsServer

class SignWithGoogleTokenTask(private val token: String) : CompositeTask() {
    /**
     * Set once the new-token response is parsed; unset if that step fails.
     */
    lateinit var commenterToken: String
    /**
     * Set only after all three steps succeed and the profile response is ok.
     */
    lateinit var commenter: Commenter

    private fun downloadCommenterInfo() {
        p("SignWithGoogleTokenTask", "downloadCommenterInfo: ...")
        // This local shadows the Google token property; the body carries the commenter token from
        // step one.
        val token = CommenterTokenBody(commenterToken)
        val url = CommentsServer.selfUrl
        val body = token.toJson()
        val t = JsonRequestTask(url, body)
        t.onFinishSignal.add {
            this.handleDownloadCommenterInfoResult(t)
        }
        t.setHeaders(CommentsServer.buildBaseHeaders())
        add(t)
    }

    private fun handleDownloadCommenterInfoResult(t: JsonRequestTask) {
        val isSuccess = t.isSuccess
        p("SignWithGoogleTokenTask", "handleDownloadCommenterInfoResult: $isSuccess")
        if (!isSuccess) return
        val d = t.getResponseJson()
        if (d !is kotlinx.serialization.json.JsonObject) {
            errorFinish(RsError("error", "Error getting profile"))
            return
        }
        val body = d as kotlinx.serialization.json.JsonObject
        val response = CommenterResponse.parse(body)
        val commenter = response.commenter
        // ok being false and a missing commenter both fail the task.
        if (!response.ok || commenter == null) {
            errorFinish(RsError("error", "Profile missing in response"))
            return
        }
        this.commenter = commenter
    }

    private fun downloadCommenterToken() {
        p("SignWithGoogleTokenTask", "downloadCommenterToken: ...")
        val t = JsonLoadTask(CommentsServer.newTokenUrl)
        t.setHeaders(CommentsServer.buildBaseHeaders())
        t.onFinishSignal.add {
            this.handleDownloadCommenterTokenResult(t)
        }
        t.start()
        add(t, false, "successive")
    }

    private fun handleDownloadCommenterTokenResult(t: JsonLoadTask) {
        val isSuccess = t.isSuccess
        p("SignWithGoogleTokenTask", "handleDownloadCommenterTokenResult: $isSuccess")
        if (!isSuccess) return
        val d = t.json
        if (d !is kotlinx.serialization.json.JsonObject) {
            errorFinish(RsError("error", "Error getting token"))
            return
        }
        val body = d as kotlinx.serialization.json.JsonObject
        val tokenResult = NewTokenResult.parse(body)
        val commenterToken = tokenResult.token
        // A response object without a token fails the task instead of continuing with nothing to
        // send.
        if (commenterToken == null) {
            errorFinish(RsError("error", "No token in response"))
            return
        }
        this.commenterToken = commenterToken
        // Step two: the stored commenter token and the constructor's Google token together form
        // the callback URL.
        sendGoogleCallback(this.commenterToken, token)
    }

    private fun handleSendGoogleCallbackResult(callback: GoogleCallbackTask) {
        val isSuccess = callback.isSuccess
        p("SignWithGoogleTokenTask", "handleSendGoogleCallbackResult: $isSuccess")
        if (!isSuccess) return
        // Step three runs only after the callback succeeds, reusing the commenter token saved in
        // step one.
        downloadCommenterInfo()
    }

    private fun sendGoogleCallback(commenterToken: String, token: String) {
        p("SignWithGoogleTokenTask", "sendGoogleCallback: ...")
        val callback = ServerRequestFactory.createGoogleCallback(CommentsServer.buildGoogleCallbackUrl(commenterToken, token))
        callback.start()
        callback.onFinishSignal.add {
            this.handleSendGoogleCallbackResult(callback)
        }
        add(callback, false, "successive")
    }

    override fun doInit() {
        super.doInit()
        ensureInit()
        downloadCommenterToken()
        // Registered after the first request is queued, only to log the final outcome.
        onFinishSignal.add {
            p("SignWithGoogleTokenTask", "onFinish: $isSuccess")
        }
    }
}
