/*
 * Signs in a commenter with an ID token through three successive steps. First it fetches a new
 * commenter token from the comments server. Then a worker task posts that token and the ID token
 * to a named callback URL. Last, it posts the token to the self URL to load the commenter profile.
 * Each step's finish handler checks success, parses the JSON and either calls errorFinish or
 * starts the next step, so commenterToken is set only after the first step and commenter only
 * after the last.
 */
package app.comments2

import http.HttpClientProvider
import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import platform.Counts
import requests.Commenter
import requests.CommenterResponse
import requests.CommenterTokenBody
import requests.NewTokenResult
import requests.UnblockResult
import rs.core.RsError
import rs.core.json.JsonDownloadTask
import rs.core.json.JsonRequestTask as JsonPostTask
import rs.core.json.JsonUtils
import rs.core.p
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.WorkerTask
import yo.lib.mp.model.commento.CommentsServer

class SignInWithIdTokenTask(private val idToken: String, private val callbackName: String): CompositeTask() {

    /**
     * Set only once the first step yields a non-null token; the callback and profile steps both
     * read it.
     */
    lateinit var commenterToken: String
    /**
     * Assigned only when the profile step succeeds, so it stays uninitialized if any earlier step
     * fails.
     */
    lateinit var commenter: Commenter

    override fun doInit() {
        super.doInit()
        downloadCommenterToken()
    }

    /**
     * Starts the download task and adds it with the "successive" mode; its finish signal drives
     * the next step.
     */
    private fun downloadCommenterToken() {
        p(SIGN_IN_WITH_ID_TOKEN_TASK, "downloadCommenterToken: ...")
        val commentsServer = CommentsServer
        val resetPasswordTask = JsonDownloadTask(commentsServer.newTokenUrl)
        resetPasswordTask.setHeaders(commentsServer.buildBaseHeaders())
        resetPasswordTask.onFinishSignal.subscribe { e ->
            handleDownloadCommenterTokenResult(resetPasswordTask)
        }
        resetPasswordTask.start()
        add(resetPasswordTask, false,"successive" )
    }

    private fun handleDownloadCommenterTokenResult(task: JsonDownloadTask) {
        val success = task.isSuccess()
        p(SIGN_IN_WITH_ID_TOKEN_TASK, "handleDownloadCommenterTokenResult: $success")
        // A failed download returns here without calling errorFinish or starting the next step.
        if (!success) {
            return
        }
        val json = task.getJson()
        // Anything other than a JSON object, null included, ends the task with an error.
        if (json == null || json !is JsonObject) {
            errorFinish(RsError("error", "Error getting token"))
            return
        }
        val newTokenResult = NewTokenResult.parse(json)
        if (newTokenResult.token() == null) {
            errorFinish(RsError("error", "No token in response"))
            return
        }
        // The token was checked non-null just above, so checkNotNull cannot throw here.
        commenterToken = checkNotNull(newTokenResult.token())
        sendCallback()
    }

    private fun sendCallback() {
        // Built with the token from the first step, so it must run only after commenterToken is
        // set.
        val task = SendCallbackTask(callbackName, commenterToken, idToken)
        task.start()
        add(task, false, "successive")
        task.onFinishSignal.subscribe { e ->
            handleSendCallbackResult(task)
        }
    }

    private fun handleSendCallbackResult(task: SendCallbackTask) {
        val success = task.isSuccess()
        p(SIGN_IN_WITH_ID_TOKEN_TASK, "handleSendCallbackResult: $success")
        if (!success) {
            return
        }
        // SendCallbackTask sets jsonObject before it can succeed, so a successful task always has
        // it.
        val json = task.jsonObject
        if (json == null) {
            errorFinish(RsError("error", "Not json response"))
            return
        }
        val unblockResult = UnblockResult.parse(json)
        // Failure uses the server's error message, or "Error response" when that message is null.
        if (!unblockResult.isSuccess()) {
            errorFinish(RsError("error", unblockResult.errorMessage() ?: "Error response"))
            return
        }
        downloadCommenterInfo()
    }

    private fun downloadCommenterInfo() {
        p(SIGN_IN_WITH_ID_TOKEN_TASK, "downloadCommenterInfo: ...")
        // The profile request carries the commenter token as its JSON body.
        val body = CommenterTokenBody(commenterToken).toJson()
        val commentsServer = CommentsServer
        val selfTask = JsonPostTask(commentsServer.selfUrl, body)
        selfTask.onFinishSignal.subscribe { e ->
            handleDownloadCommenterInfoResult(selfTask)
        }
        selfTask.setHeaders(commentsServer.buildBaseHeaders())
        add(selfTask)
    }

    private fun handleDownloadCommenterInfoResult(task: JsonPostTask) {
        val success = task.isSuccess()
        p(SIGN_IN_WITH_ID_TOKEN_TASK, "handleDownloadCommenterInfoResult: $success")
        if (!success) {
            return
        }
        val json = task.getResponseJson()
        if (json == null || json !is JsonObject) {
            errorFinish(RsError("error", "Error getting profile"))
            return
        }
        val commenterResponse = CommenterResponse.parse(json)
        // Both a valid response and a non-null commenter are required; either missing ends with an
        // error.
        if (!commenterResponse.isValid() || commenterResponse.commenter() == null) {
            errorFinish(RsError("error", "Profile missing in response"))
            return
        }
        // This is the last step; no further task is started after the commenter is stored.
        commenter = checkNotNull(commenterResponse.commenter())
    }

    /**
     * Runs the callback POST on a worker thread from Counts.getThread(), so the blocking HTTP call
     * stays off the calling thread.
     */
    private class SendCallbackTask(
        private val callbackName: String,
        private val commenterToken: String,
        private val idToken: String): WorkerTask(Counts.getTaskThread()) {

        /**
         * Set only for a successful HTTP response whose body parses as a JSON object.
         */
        lateinit var jsonObject: JsonObject

        override fun doRun() {
            p(SIGN_IN_WITH_ID_TOKEN_TASK, "sendCallback: ...")
            val commentsServer = CommentsServer
            val url = commentsServer.buildTokenSignInCallbackUrl(callbackName)

            // The two tokens are sent as multipart form fields, not as JSON.
            val requestBody: RequestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("commenterToken", commenterToken)
                .addFormDataPart("idToken", idToken)
                .build()

            val request: Request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()

            p("url=$url")
            try {
                // execute() is OkHttp's synchronous call; it blocks this worker until the response
                // arrives.
                val response: Response = HttpClientProvider.getClient().newCall(request).execute()
                p("response ok=" + response.isSuccessful + "\nresponse code=" + response.code + "\nmessage=" + response.message)
                if (response.isSuccessful) {
                    val mediaType = response.body?.contentType()
                    mediaType?.toString()
                    var c = response.body?.string()

                    // A null body throws, and the catch below turns that into errorFinish.
                    c = c ?: throw IllegalStateException("Required value was null.")

                    val json = JsonUtils.parse(c)

                    // A body that is JSON but not an object throws ClassCastException, which is
                    // also caught below.
                    jsonObject = json as JsonObject

                    val success = JsonUtils.getBoolean(jsonObject, "success")
                    // A false "success" field fails the task with the server's "message" field, or
                    // "Unknown error" when that is missing.
                    if (!success) {
                        val message = JsonUtils.getString(jsonObject, "message")
                        errorFinish(RsError(message ?: "Unknown error"))
                        return
                    }
                    done()
                } else {
                    response.close()
                    errorFinish(RsError(response.message))
                }
            } catch (e: Exception) {
                // Any exception is logged and ends the task with its text as the error.
                severe(e.toString())
                errorFinish(RsError(e.toString()))
                return
            }
        }
    }

    companion object {
        private const val SIGN_IN_WITH_ID_TOKEN_TASK = "SignInWithIdTokenTask"
    }
}
