/*
 * Keeps the comment state for a landscape page: a cached list of top-level comments with nested
 * replies, the total count and moderator flag, and the signed-in commenter. Data arrives in two
 * ways: blocking calls on a background thread go through the lazily created CommentoWebClient, and
 * async BackgroundTask requests started from the UI thread write back through their finish
 * handlers. Login, sign-out and posting share the commenter token kept in YoModel.settings, and
 * companion commenterToken reads it fresh on every access. Loading comments sets commentsLoaded,
 * which changes what getPageSize returns, and the page size drives paging and the test data.
 */
package app.comments2

import app.core.Clock
import app.core.Counts
import app.comments.CommentItem
import app.comments.log.CommentTreeLogger
import log.DebugLogger
import app.thread.AppInit
import commento.web.CommentoWebClient
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import requests.BanCommenterRequest
import requests.CommentTree
import requests.Commenter
import requests.DeleteResult
import requests.UnblockResult
import requests.UpdateNameRequest
import rs.core.MpLogger
import rs.core.RsError
import rs.core.event.Signal
import rs.core.json.JsonRequestTask
import rs.core.json.JsonUtils
import rs.core.p
import rs.core.task.BackgroundTask
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.commento.CommentsServer

class CommentsRepository {
    /**
     * Set once any comment load finishes, so getPageSize stops assuming the 50-item default and
     * follows the server count.
     */
    private var commentsLoaded = false

    /**
     * Top-level comments in display order, with replies nested through each item's children; load
     * handlers replace it, and paging, posting and deleting change it in place.
     */
    private var comments: MutableList<CommentItem>

    /**
     * All comments count and moderator flag
     */
    private val commentCounter: CommentCounter

    /**
     * The signed-in commenter kept in memory, set by the login handlers or fetchCommenter; the
     * moderator flag from the server is only trusted while this is non-null.
     */
    private var commenter: Commenter? = null
    /**
     * Dispatched with this repository as argument after any successful login.
     */
    private val commenterEvent: Signal<CommentsRepository>

    /**
     * The client is built on first use, so a repository that never makes a blocking call never
     * creates one.
     */
    private val api by lazy {
        createApi()
    }
    private fun createApi(): CommentoWebClient {
        return CommentoWebClient()
    }

    /**
     * Pending async tasks are kept so cancelRequests can stop them; when MpLogger.rd is set,
     * starting a second request of the same kind while one is pending throws.
     */
    private var authRequest: BackgroundTask? = null
    private var commentsRequest: BackgroundTask? = null
    /**
     * When true, requestCommentTree builds local comments instead of calling the server.
     */
    private var useTestComments: Boolean = false

    init {
        this.commenterEvent = Signal()
        commentCounter = CommentCounter()
        comments = ArrayList<CommentItem>()
    }

    /**
     * Builds one top-level comment stamped with the current time and one like, to act as the root
     * for createTestReplies.
     */
    private fun createTestComment(): CommentItem {
        val item = CommentItem()
        item.creationTime = System.currentTimeMillis()
        item.hex = "parent 1"
        item.commenter = Commenter("Author " + item.hex)
        item.likeCount = 1
        item.likeDirection = 0
        item.text = "Message from " + item.commenter
        return item
    }

    /**
     * Adds replies to rootItem and returns a list holding only the root, because the replies live
     * in its children. With a page size of 50, count is 49 and the loop runs for i = 1..48, so 48
     * replies are attached.
     */
    private fun createTestReplies(rootItem: CommentItem): List<CommentItem> {
        val items = ArrayList<CommentItem>()
        items.add(rootItem)
        val count = getPageSize() - 1
        for (i in 1 until count) {
            val child = CommentItem()
            child.creationTime = System.currentTimeMillis()
            child.hex = "child $i"
            child.level = rootItem.level + 1
            child.parentHex = rootItem.hex
            child.commenter = Commenter("Author " + child.hex)
            child.likeCount = 1
            child.likeDirection = 0
            child.text = "Reply message $i"
            rootItem.addChild(child)
        }
        return items
    }

    /**
     * Loads the thread around one comment. Runs on a background thread, replaces the cached
     * comments with the result, and returns an error result instead of throwing when either server
     * call returns null.
     */
    fun requestCommentTree(
        landscapeId: String,
        commentHex: String,
        domain: String
    ): CommentTreeResult {
        CommentTreeLogger.log(
            TAG,
            "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex"
        )
        AppInit.assertBackgroundThread()

        var comments: List<CommentItem>
        if (useTestComments) {
            val rootItem = createTestComment()
            // Set before the replies are built so their number follows the current page size.
            commentCounter.count = getPageSize()

            comments = createTestReplies(rootItem)
        } else {
            val response = api.requestContext(commentHex, domain)
            if (response == null) {
                return CommentTreeResult(null, RsError("Error"))
            }
            val hex = response.hex
            // When the server reports "root", the requested comment is itself top-level and is
            // used as the subtree root; otherwise the subtree starts at the hex the server
            // returned.
            val m = if ("root" == hex) {
                commentHex
            } else {
                hex
            }
            val commenterToken = commenterToken ?: "anonymous"
            val tree = api.subTreeCommentList(
                commenterToken,
                "/l/$landscapeId",
                m,
                domain
            )
            if (tree == null) {
                return CommentTreeResult(null, RsError("Error"))
            }
            // An anonymous reply carries no real moderator status, so the flag is only taken when
            // a commenter is signed in.
            if (commenter != null) {
                commentCounter.isModerator = tree.isModerator
            }
            commentCounter.count = tree.count
            comments = buildCommentTree(tree, commenter)
        }

        // A copy is cached so later inserts and removals never change the list held by the caller
        // of a previous result.
        val items = ArrayList(comments)
        this.comments = items
        commentsLoaded = true
        return CommentTreeResult(
            items,
            null
        )
    }


    /**
     * Will throw error if requested from wrong thread
     */
    fun fetchCommenter(): Commenter? {
        // The token is checked first: without a stored token there is no session and null is
        // returned without a network call.
        AppInit.assertBackgroundThread()
        val token = commenterToken ?: return null
        val strCommenter = YoModel.settings.getString("commenter", null)
        // A commenter kept in settings is parsed as JSON and used, which skips the network call.
        if (strCommenter != null) {
            commenter = Commenter.fromJson(JsonUtils.parse(strCommenter))
            return commenter
        }
        // Otherwise the commenter is asked from the server; a missing response leaves the
        // in-memory commenter as it was, which is what gets returned.
        val response = api.self(token)
        if (response != null) {
            val fetched = response.commenter
            if (fetched != null) {
                commenter = fetched
                YoModel.settings.putString("commenter", JsonUtils.stringify(fetched.toJson()))
            }
        }
        return commenter
    }


    /**
     * Starts the async load of the first page; onCommentsLoaded replaces the cached list when it
     * finishes.
     */
    fun requestComments(showLandscapeId: String): BackgroundTask {
        if (MpLogger.rd && this.commentsRequest != null) {
            throw IllegalStateException("Check failed.")
        }

        val token = commenterToken ?: "anonymous"
        val tmp = DownloadRootCommentsTask(token, showLandscapeId, 1, getPageSize())
        tmp.onFinishSignal.add {
            onCommentsLoaded(tmp, it)
        }
        commentsRequest = tmp
        tmp.start()
        return tmp
    }

    /**
     * Clears the pending request first so another load can start even when this one produced
     * nothing; when the task has no tree, the cache stays as it was, and an empty page empties it.
     */
    private fun onCommentsLoaded(
        n: DownloadRootCommentsTask,
        e: TaskEvent
    ) {
        commentsRequest = null

        if (n.commentTree == null) {
            return
        }

        val commentTree = checkNotNull(n.commentTree)
        if (commenter != null) {
            val isModerator = commentTree.isModerator
            if (commentCounter.isModerator != isModerator) {
                commentCounter.isModerator = isModerator
                CommentTreeLogger.log(
                    TAG,
                    "requestCommentsAsync: isModerator=$isModerator"
                )
            }
        }
        commentCounter.count = commentTree.count

        val rootComments = n.rootComments ?: emptyList()
        // A fresh copy replaces the cache, dropping any pages loaded before.
        comments = ArrayList(rootComments)
        commentsLoaded = true
    }

    /**
     * Requests the page after the ones already cached, computed from the cache size. With 100
     * cached items and a page size of 50, page is 100 / 50 + 1 = 3. Must be called on the UI
     * thread.
     */
    fun requestCommentsWithPaging(shortLandscapeId: String): DownloadRootCommentsTask {
        AppInit.assertUiThread()
        if (MpLogger.rd && this.commentsRequest != null) {
            throw IllegalStateException("Check failed.")
        }
        val size = comments.size
        val page = size / getPageSize() + 1
        CommentTreeLogger.log(
            TAG,
            "requestCommentsWithPaging: landscape=" + shortLandscapeId
                    + ", page=" + page + ", size=" + getPageSize()
        )
        val token = commenterToken ?: "anonymous"
        val tmp = DownloadRootCommentsTask(token, shortLandscapeId, page, getPageSize())
        tmp.onFinishSignal.add {
            onNextPageLoaded(tmp, it)
        }
        commentsRequest = tmp
        tmp.start()
        return tmp
    }

    /*
    * Add next page comments into existing comments list
    * */
    private fun onNextPageLoaded(
        n: DownloadRootCommentsTask,
        e: TaskEvent
    ) {
        commentsRequest = null
        if (!n.isSuccess) {
            return
        }

        val commentTree = n.commentTree
        if (commentTree == null) {
            return
        }

        val rootComments = n.rootComments
        if (rootComments == null) {
            return
        }

        //can be new comment
        commentCounter.count = commentTree.count

        //TODO: handle same page loading
        check(comments.isEmpty() || rootComments.isEmpty() || comments[comments.size - 1] != rootComments[rootComments.size - 1])

        // Appends in place so items already handed out through getComments_ stay the same objects.
        comments.addAll(rootComments)
        CommentTreeLogger.log(
            TAG,
            "requestCommentsWithPaging: total cached items count=" + comments.size
                    + " of " + commentCounter.count
        )
    }

    /**
     * Loads the replies under parentItem on a background thread and hangs them on it. The builder
     * must return exactly one root, the parent itself, whose children are then moved onto the
     * cached parentItem; returns null when the server call fails.
     */
    fun requestSubTree(landscapeId: String, parentItem: CommentItem): List<CommentItem>? {
        CommentTreeLogger.log(
            TAG,
            "requestSubTree: landscape=" + landscapeId + ", parent=" + parentItem.hex
        );
        AppInit.assertBackgroundThread()

        val tree = api.subTreeCommentList(
            commenterToken ?: "anonymous",
            "/l/" + landscapeId,
            parentItem.hex,
            null
        )
        if (tree == null) {
            return null
        }

        val builder = CommentTreeBuilder()
        commenter?.let { builder.setCommenter(it) }
        val root = builder.buildReplies(parentItem, tree.comments, tree.replies)
        if (root.size != 1) {
            throw IllegalStateException("Check failed.")
        }

        val rootChild = root[0]
        parentItem.children = rootChild.children
        return root
    }

    /**
     * Stores the name in settings under "customName", read back by getCustomName; a null name
     * makes checkNotNull throw before anything is stored.
     */
    fun setCustomName(forcedName: String?) {
        checkNotNull(forcedName)
        CommentTreeLogger.log(TAG, "setting customName " + forcedName)

        YoModel.settings.putString("customName", forcedName)
    }


    /**
     * Signs in with an existing commenter token; onLoginWithCommenterToken stores that same token
     * on success.
     */
    fun loginWithCommenterToken(commenterToken: String): BackgroundTask {
        if (MpLogger.rd && authRequest != null) {
            throw IllegalStateException("Check failed.")
        }
        val tmp = SignWithCommenterTokenTask(commenterToken)
        tmp.onFinishSignal.add {
            onLoginWithCommenterToken(tmp, commenterToken, it)
        }

        authRequest = tmp
        tmp.start()
        return tmp
    }

    /**
     * On success, stores the token, the time of login and the commenter name in settings, keeps
     * the commenter in memory and dispatches commenterEvent. On failure nothing changes beyond
     * clearing authRequest.
     */
    private fun onLoginWithCommenterToken(
        n: SignWithCommenterTokenTask,
        strCommenterToken: String,
        e: TaskEvent
    ) {
        authRequest = null
        if (n.isSuccess) {
            val commenter = n.commenter
            val name = commenter.name
            p("success, strCommenter=$name")
            YoModel.settings.putString("commenterToken", strCommenterToken)
            YoModel.settings.putLong("commenterTokenGmt", Counts.now())
            YoModel.settings.putString("commenter", JsonUtils.stringify(commenter.toJson()))
            this@CommentsRepository.commenter = commenter
            commenterEvent.dispatch(this)
        }
    }


    /**
     * Signs in with an access token; on success onLoginWithAccessToken stores the commenter token
     * the task returns, not the access token.
     */
    fun loginWithAccessToken(accessToken: String): BackgroundTask {
        if (MpLogger.rd && authRequest != null) {
            throw IllegalStateException("Check failed.")
        }

        val tmp = SignWithGoogleTokenTask(accessToken)
        tmp.onFinishSignal.add {
            onLoginWithAccessToken(tmp, it)
        }
        authRequest = tmp
        tmp.start()
        return tmp
    }

    /**
     * Same success handling as the other login handlers, except the commenter token comes from the
     * finished task.
     */
    private fun onLoginWithAccessToken(
        n: SignWithGoogleTokenTask,
        e: TaskEvent
    ) {
        authRequest = null
        if (n.isSuccess) {
            val commenter = n.commenter
            YoModel.settings.putString("commenterToken", n.commenterToken)
            YoModel.settings.putLong("commenterTokenGmt", Counts.now())
            YoModel.settings.putString("commenter", JsonUtils.stringify(commenter.toJson()))
            this@CommentsRepository.commenter = commenter
            commenterEvent.dispatch(this)
        }
    }

    /**
     * Signs in with an id token and a callback name; the result is handled by onLoginWithIdToken.
     */
    fun loginWithIdToken(idToken: String, callbackName: String): BackgroundTask {
        if (MpLogger.rd && authRequest != null) {
            throw IllegalStateException("Check failed.")
        }

        val tmp = SignInWithIdTokenTask(idToken, callbackName)
        tmp.onFinishSignal.add {
            onLoginWithIdToken(tmp, it)
        }
        authRequest = tmp
        tmp.start()
        return tmp
    }

    /**
     * Stores the commenter token from the task along with the login time and name, then notifies
     * commenterEvent listeners.
     */
    private fun onLoginWithIdToken(
        n: SignInWithIdTokenTask,
        e: TaskEvent
    ) {
        authRequest = null
        if (n.isSuccess) {
            val commenter = n.commenter
            YoModel.settings.putString("commenterToken", n.commenterToken)
            YoModel.settings.putLong("commenterTokenGmt", Counts.now())
            YoModel.settings.putString("commenter", JsonUtils.stringify(commenter.toJson()))
            this@CommentsRepository.commenter = commenter
            commenterEvent.dispatch(this)
        }
    }

    /**
     * Removing "commenterToken" makes isLoggedIn false and makes companion commenterToken null, so
     * later calls act as anonymous. The moderator flag is reset locally without a server call.
     */
    fun signOut() {
        CommentTreeLogger.log(TAG, "signOut")
        YoModel.settings.remove("commenterToken")
        YoModel.settings.remove("commenterTokenGmt")
        YoModel.settings.remove("commenter")

        commenter = null
        commentCounter.isModerator = false
    }

    /**
     * Fetches page 1 with size 1, so only the moderator flag is really needed. The task is not
     * stored in commentsRequest, so it does not trip the pending-request check and cancelRequests
     * does not stop it.
     */
    fun refreshModeratorStatus(shortLandscapeId: String): BackgroundTask {
        AppInit.assertUiThread()
        val token = commenterToken ?: "anonymous"
        val tmp = DownloadRootCommentsTask(token, shortLandscapeId, 1, 1)
        tmp.onFinishSignal.add {
            onModeratorStatusRefreshed(tmp, it)
        }
        tmp.start()
        return tmp
    }

    private fun onModeratorStatusRefreshed(
        n: DownloadRootCommentsTask,
        e: TaskEvent
    ) {
        // The flag is only written and logged when it differs from the cached one, so repeated
        // refreshes stay quiet.
        if (!n.isSuccess) {
            return
        }
        val response = n.commentTree ?: return
        if (response.isModerator != commentCounter.isModerator) {
            CommentTreeLogger.log(TAG, "updateModeratorStatus: isModerator=" + response.isModerator)
            commentCounter.isModerator = response.isModerator
        }
    }


    /**
     * Sends a name change to the comments server with the base headers; a missing token falls back
     * to "anonymous". The name is only stored locally once onProfileNameUpdated sees success.
     */
    fun updateProfileName(name: String): BackgroundTask {
        p(TAG, "updateProfileName: $name")
        AppInit.assertUiThread()
        val updater = UpdateNameRequest()
        updater.commenterToken = commenterToken ?: "anonymous"
        updater.name = name
        val json = updater.toJson()
        val url = CommentsServer.updateNameUrl
        val tmp = JsonRequestTask(url, json)
        tmp.headers = CommentsServer.buildBaseHeaders()
        tmp.onFinishSignal.add {
            onProfileNameUpdated(tmp, name, it)
        }
        tmp.start()
        return tmp
    }

    private fun onProfileNameUpdated(
        n: JsonRequestTask,
        name: String,
        e: TaskEvent
    ) {
        // A null or non-object body counts as failure. An object body is read as UnblockResult,
        // and only its isSuccess flag and error are used.
        val o = n.getJson()
        var success = false
        if (o != null && o is JsonObject) {
            val response: UnblockResult = UnblockResult.fromJson(o)
            if (!response.isSuccess && response.error != null) {
                DebugLogger.report(Error("Error updating name: " + response.error))
            }
            success = response.isSuccess
        }
        CommentTreeLogger.log(TAG, "updateProfileName: success=$success")
        if (success) {
            setCustomName(name)
        }
    }


    /**
     * Must be called from the UI thread; the network call runs on Dispatchers.IO and the result
     * comes back on the caller's dispatcher. Without a token the block yields null and the method
     * returns false without contacting the server.
     */
    suspend fun likeComment(commentHex: String, domain: String?, direction: Int) : Boolean {
        CommentTreeLogger.log(TAG, "like: $commentHex, direction=$direction")
        AppInit.assertUiThread()
        val result = withContext(Dispatchers.IO) {
            var commenterToken: String = commenterToken ?: return@withContext null
            api.likeComment(commenterToken, commentHex, domain, direction)
        }
        var success = false
        if (result != null) {
            if (!result.isSuccess) {
                // Failures are only reported in debug builds that are not tests; the return value
                // still reflects isSuccess either way.
                if (Clock.isDebug && !Clock.isTest) {
                    DebugLogger.putExtra("message", result.message)
                    DebugLogger.putExtra("hex", commentHex)
                    DebugLogger.report(RuntimeException("Error liking comment"))
                }
            }
            success = result.isSuccess
        }

        return success
    }

    /**
     * Starts the ban request with no finish handler, so the caller must watch the returned task to
     * learn the outcome.
     */
    fun banCommenter(commenterHex: String, s: String?): BackgroundTask {
        val url = CommentsServer.getBanCommenterUrl(s)
        val banRequest = BanCommenterRequest(commenterToken, commenterHex)
        val json = banRequest.toJson()
        val task = JsonRequestTask(url, json)
        task.start()
        return task
    }

    /**
     * Blocking call for a background thread; returns false when no token is stored or the server
     * returns null.
     */
    fun blockCommenter(commenterHex: String, commentHex: String, s: String?): Boolean {
        CommentTreeLogger.log(TAG, "blockCommenter: comment=$commentHex")
        AppInit.assertBackgroundThread()
        var commenterToken: String = commenterToken ?: return false
        val result = api.blockCommenter(commenterToken, commenterHex, commentHex, s)
        var success = false
        if (result != null) {
            success = result.isSuccess
        }
        return success
    }

    /**
     * Posts a comment on a background thread and inserts it into the cache. A null parentHex posts
     * at top level, which the server expects as "root".
     */
    fun postComment(
        landscapeId: String,
        text: String,
        parentHex: String? = null
    ) : CommentItem? {
        CommentTreeLogger.log(TAG, "postComment: $landscapeId")
        AppInit.assertBackgroundThread()

        var hex = parentHex
        if (hex == null) {
            hex = "root"
        }

        // Posting requires a stored token; checkNotNull throws if there is none.
        val token = checkNotNull(commenterToken)
        val result = api.postComment(token, "/l/$landscapeId", text, hex)

        if (result == null) {
            return null
        }
        // A response that is not a success is taken as a rejected session: the stored token is
        // removed, so isLoggedIn turns false.
        if (!result.isSuccess) {
            CommentTreeLogger.log(TAG, "postComment: removing saved token")
            YoModel.settings.remove("commenterToken")
            return null
        }
        // The in-memory commenter must be set, as after a login or fetchCommenter; otherwise this
        // throws.
        val localCommenter = checkNotNull(commenter)
        val builder = CommentTreeBuilder()
        builder.setCommenter(localCommenter)
        val item = builder.createComment(localCommenter, result)
        item.isModerator = commentCounter.isModerator
        CommentTreeLogger.log(TAG, "postComment: added comment " + result.message)
        //if parent hex is null it's root (top) level
        if (parentHex != null) {
            // The parent must already be in the cached tree, or checkNotNull throws; replies do
            // not change the count.
            val parent = checkNotNull(findComment(parentHex))
            parent.addChild(item)
        } else {
            // New top-level comments go first in the list and add one to the count.
            commentCounter.count = commentCounter.count + 1
            comments.add(0, item)
        }

        return item
    }

    /**
     * returns true if comment was removed
     */
    private fun removeFromSubtree(parent: CommentItem, commentHex: String): Boolean {
        // Depth-first search for the comment. The parent gets a new children list without the
        // match instead of an in-place change, and the method returns straight away so the loop
        // never runs on a list it changed.
        val children = parent.children
        for (i in children) {
            if (i.hex == commentHex) {
                val newList = ArrayList(parent.children)
                newList.remove(i)
                parent.children = newList
                return true
            }
            if (i.children.isEmpty()) continue
            if (removeFromSubtree(parent = i, commentHex = commentHex)) {
                return true
            }
        }
        return false
    }

    /**
     * Deletes on the server via Dispatchers.IO, then removes the comment from the cache whether or
     * not the server call worked. Only a successful response lowers the count, so a failed delete
     * leaves the count higher than the cached items.
     */
    suspend fun deleteComment(commentHex: String, domain: String?): Boolean {
        CommentTreeLogger.log(TAG, "deleteComment: $commentHex")
        AppInit.assertUiThread()
        var result :DeleteResult? = withContext(Dispatchers.IO) {
            val commenterToken = commenterToken ?: return@withContext null
            api.deleteComment(commenterToken, commentHex, domain)
        }

        for (i in comments) {
            if (i.hex == commentHex) {
                // The break right after removing is needed: going on with the for loop over a list
                // just changed would throw ConcurrentModificationException.
                comments.remove(i)
                break
            }
            var removed: Boolean = removeFromSubtree(parent = i, commentHex)
            if (removed) {
                break
            }
        }

        var success = false
        if (result != null) {
            if (!result!!.isSuccess) {
                if (Clock.isDebug && !Clock.isTest) {
                    DebugLogger.putExtra("message", result!!.message)
                    DebugLogger.putExtra("hex", commentHex)
                    DebugLogger.report(RuntimeException("Error deleting comment"))
                }
            }
            success = result!!.isSuccess
        }

        if (success) {
            commentCounter.count = commentCounter.count - 1
        }
        return success
    }


    /**
     * Cancels pending login and first-page or paging requests and clears them, so new requests
     * pass the pending-request check. Tasks from refreshModeratorStatus, updateProfileName and
     * banCommenter are not tracked here.
     */
    fun cancelRequests() {
        if (authRequest != null) {
            authRequest!!.cancel()
            authRequest = null
        }
        if (commentsRequest != null) {
            commentsRequest!!.cancel()
            commentsRequest = null
        }
    }

    val commentCounterValue: CommentCounter get() = commentCounter


    val commenterValue: Commenter? get() = commenter

    val isLoggedIn: Boolean get() = YoModel.settings.contains("commenterToken")

    fun getCustomName(): String? {
        return YoModel.settings.getString("customName", null)
    }

    fun getCommenterEvent(): Signal<CommentsRepository> {
        return commenterEvent
    }

    /**
     * Returns the live cached list, not a copy, so later paging and posting show up through it.
     */
    fun getComments_(): List<CommentItem> {
        return comments;
    }

    /**
     * Depth-first search over the cached tree in display order; returns the first item with a
     * matching hex, or null.
     */
    fun findComment(hex: String): CommentItem? {
        for (i in comments) {
            if (hex == i.hex) {
                return i
            }
            val found = findCommentInSubtree(i, hex)
            if (found != null) {
                return found
            }
        }
        return null
    }

    /**
     * Checks each child before its own replies; childless items skip the recursive call.
     */
    private fun findCommentInSubtree(parent: CommentItem, hex: String): CommentItem? {
        val children = parent.children
        for (i in children) {
            if (i.hex == hex) {
                return i
            }
            if (i.children.isEmpty()) continue
            val found = findCommentInSubtree(i, hex)
            if (found != null) {
                return found
            }
        }
        return null
    }

    /**
     * Page size rule. Before any load it is 50. After a load with a count of 0 it is 0. Otherwise
     * it is the smaller of 50 and the count: a count of 12 gives 12, a count of 300 gives 50.
     */
    fun getPageSize(): Int {
        if (commentCounter.count == 0 && commentsLoaded) {
            return 0
        } else if (!commentsLoaded) {
            return 50
        } else {
            return min(50, commentCounter.count)
        }
    }

    val api_: CommentoWebClient get() = api


    companion object {
        private const val TAG = "CommentsRepository"

        /**
         * Turns a server CommentTree into top-level items with replies attached, using the
         * commenter so the builder can tell which comments are the user's own. Logs how many
         * comments came in, how many root items were built, and the time taken.
         */
        fun buildCommentTree(response: CommentTree, commenter: Commenter?): List<CommentItem> {
            val builder = CommentTreeBuilder()
            commenter?.let { builder.setCommenter(it) }

            p(
                TAG,
                "buildCommentTreeFromResponse: " + response.comments.size + " comments"
            )
            val t = Counts.now()
            val comments = builder.buildTree(
                response.comments,
                response.replies,
                ignoredCommentId = response.rootHex
            )
            p(
                TAG,
                "buildCommentTreeFromResponse: " + comments.size + " root items"
            )
            p(
                TAG,
                "buildCommentTreeFromResponse: finished after " + ((Counts.now() - t) / 1000f) + " ms"
            )
            return comments
        }


        /**
         * Read from settings on every access, so login, sign-out and postComment's token removal
         * take effect at once.
         */
        val commenterToken: String?
            get() = YoModel.settings.getString("commenterToken", null)

        /**
         * A load result: items on success, null items with an error on failure.
         */
        class CommentTreeResult constructor(
            val items: List<CommentItem>?,
            val error: RsError? = null
        )
    }


}
