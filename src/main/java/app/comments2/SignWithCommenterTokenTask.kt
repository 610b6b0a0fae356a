/*
 * Resolves the commenter profile for an existing commenter token. doInit posts the token as a JSON
 * body to the server's self URL. The finish handler then parses a CommenterResponse and stores its
 * commenter.
 */
package app.comments2

import app.util.ensureInit
import requests.CommenterResponse
import requests.CommenterTokenBody
import requests.Commenter
import rs.core.RsError
import rs.core.p
import rs.core.json.JsonRequestTask
import rs.core.task.TaskEvent
import rs.core.task.CompositeTask
import yo.lib.mp.model.commento.CommentsServer
import kotlinx.serialization.json.JsonObject

class SignWithCommenterTokenTask(private val commenterToken: String) : CompositeTask() {

    /**
     * lateinit: stays unset, and throws on read, if the request fails or the response lacks a
     * profile, so check task success first.
     */
    lateinit var commenter: Commenter

    private fun downloadCommenterInfo2() {
        p("downloadCommenterInfo()")
        p("SignWithCommenterTokenTask", "downloadCommenterInfo: ...")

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
        p("handleDownloadCommenterInfoResult: $isSuccess")
        p("SignWithCommenterTokenTask", "handleDownloadCommenterInfoResult: $isSuccess")
        // A failed request returns without calling errorFinish, so commenter stays unset.
        if (!isSuccess) return
        val d = t.getResponseJson()
        if (d !is kotlinx.serialization.json.JsonObject) {
            errorFinish(RsError("error", "Error getting profile"))
            return
        }
        val body = d as JsonObject
        val response = CommenterResponse.parse(body)
        val commenter = response.commenter
        // ok being false and a missing commenter both fail the task with the same error.
        if (!response.ok || commenter == null) {
            errorFinish(RsError("error", "Profile missing in response"))
            return
        }
        this.commenter = commenter
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        p("doFinish()")
    }

    override fun doInit() {
        ensureInit()
        downloadCommenterInfo2()
    }
}
