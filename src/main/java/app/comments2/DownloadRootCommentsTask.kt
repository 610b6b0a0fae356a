/*
 * Fetches one page of top-level comments for a landscape and turns them into CommentItem roots.
 * doInit checks the page number and size, then queues a JSON request built from a PagedQuery. Its
 * finish handler logs any error and parses the body into a CommentTree kept on the task. If there
 * are comments, it queues a worker that builds rootComments through CommentsRepository. Both the
 * request and the worker are added as children of this composite task.
 */
package app.comments2

import app.comments.CommentItem
import app.core.Clock
import log.DebugLogger
import app.util.ensureInit
import requests.CommentTree
import requests.Commenter
import requests.PagedQuery
import rs.core.RsError
import rs.core.d
import rs.core.p
import rs.core.severe
import rs.core.json.JsonRequestTask
import rs.core.task.CompositeTask
import rs.core.task.WorkerTask
import yo.lib.mp.model.commento.CommentsServer
import kotlinx.serialization.json.JsonObject

/**
 * Download comments to the first level of the comment tree.
 */
class DownloadRootCommentsTask(
    private val commenterToken: String,
    private val shortLandscapeId: String,
    private val pageNumber: Int,
    private val pageSize: Int
) : CompositeTask() {
    /**
     * Results are public to read but set only here: commentTree after a successful parse,
     * rootComments after the build worker succeeds.
     */
    var commentTree: CommentTree? = null
        private set
    var rootComments: List<CommentItem>? = null
        private set
    var commenter: Commenter? = null
        private set

    private fun buildCommentTree(commentTree: CommentTree) {
        d("DownloadRootCommentsTask", "buildCommentTree: ...")
        val task = BuildCommentTreeTask(commentTree, this)
        // rootComments is assigned only when the worker succeeds; a failed build leaves it null.
        task.onFinishSignal.add {
            if (task.isSuccess) {
                d("DownloadRootCommentsTask", "buildCommentTree: root comment count ${task.result.size}")
                rootComments = task.result
            }
        }
        add(task)
    }

    private fun downloadRootComments() {
        d("DownloadRootCommentsTask", "downloadRootComments: ...")
        val pagedQuery = PagedQuery()
        pagedQuery.setCommenterToken(commenterToken)
        pagedQuery.setPath(CommentsServer.buildLandscapeCommentPath(shortLandscapeId))
        pagedQuery.setPage(pageNumber)
        pagedQuery.setPerPage(pageSize)
        // Sort comes from the private sortOrder field, which keeps its "newest" default in this
        // class.
        pagedQuery.setSort(sortOrder)

        val t = JsonRequestTask(CommentsServer.rootCommentsUrl, pagedQuery.toQueryString())
        t.setHeaders(CommentsServer.buildBaseHeaders())
        t.onFinishSignal.add {
            this.handleDownloadRootComments(t)
        }
        add(t)
    }

    private fun handleDownloadRootComments(t: JsonRequestTask) {
        d("DownloadRootCommentsTask", "handleDownloadRootComments")
        val isSuccess = t.isSuccess
        p("DownloadRootCommentsTask", "handleDownloadCommenterInfoResult: $isSuccess")
        val error = t.error
        // The error report carries details, response headers and raw body for diagnosing server
        // replies; logging alone does not end the task.
        if (error != null) {
            val errorMessage = error.getDetails()
            val headers = t.getHeaders()
            val responseText = t.getResponseText()
            severe("comments download error: $error" + ", " + errorMessage + "\nheaders..." + "\n" + headers + "\n" + "body" + "\n" + responseText)
        }
        if (isSuccess) {
            val d = t.getResponseJson()
            // A successful request whose body is not a JSON object still fails the task.
            if (d !is kotlinx.serialization.json.JsonObject) {
                errorFinish(RsError("error", "Error getting comments"))
                return
            }
            val body = d as JsonObject
            val commentTree = CommentTree.parse(body)
            this.commentTree = commentTree
            val comments = commentTree.comments
            // An empty page leaves commentTree set but rootComments null, because no build worker
            // is queued.
            if (comments.isEmpty()) return
            buildCommentTree(commentTree)
        }
    }

    private var sortOrder = "newest"

    override fun doInit() {
        super.doInit()
        ensureInit()
        d("DownloadRootCommentsTask", "doInit: lid=${shortLandscapeId}")
        // Negative paging values throw in strict mode; otherwise they are only reported and the
        // request still goes out.
        if (pageNumber < 0) {
            val error = "Negative page number - $pageNumber"
            if (Clock.strictMode) error(error) else DebugLogger.logError(IllegalArgumentException(error))
        }
        if (pageSize < 0) {
            val error = "Negative page size - $pageSize"
            if (Clock.strictMode) error(error) else DebugLogger.logError(IllegalArgumentException(error))
        }
        downloadRootComments()
    }

    /**
     * Worker that runs the tree build through CommentsRepository, passing the downloader's
     * commenter along.
     */
    private class BuildCommentTreeTask(
        private val commentTree: CommentTree,
        private val downloader: DownloadRootCommentsTask
    ) : WorkerTask() {
        /**
         * lateinit: reading result before doRun has assigned it throws.
         */
        override lateinit var result: List<CommentItem>

        override fun doRun() {
            this.result = CommentsRepository.buildCommentTree(commentTree, downloader.commenter)
        }
    }
}
