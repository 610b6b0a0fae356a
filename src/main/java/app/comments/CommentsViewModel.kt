/*
 * Backs a comment screen for one entry, identified by its shortId argument: it loads either the
 * full comment tree or, when a "hex" argument is present, a subtree, and publishes the results
 * through ObservableValue fields. User actions and events reach the UI through nullable callback
 * properties. Sign-in flows wait for repository tasks by turning their finish signals into
 * coroutine suspension through a Channel. After sign-in they reload the comments and run any post
 * or reply that was queued before the user signed in. The UI addresses comments by flat
 * depth-first position in the tree, and onArgumentsChanged must run before anything that reads
 * arguments.
 */
package app.comments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import build.AppBuild
import build.Store
import i18n.StringUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LogUtils
import platform.Platform
import app.comments2.CommentCounter
import app.comments2.CommentsRepository
import requests.Commenter
import rs.core.d
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.p
import runtime.Arguments
import app.thread.AppInit as RuntimeChecks
import rs.core.thread.ThreadManager
import ui.CatScript
import ui.MenuItem
import ui.Resource
import ui.ScriptOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.commento.CommentsServer

class CommentsViewModel : ViewModel() {
    /**
     * Owned by this view model; its change listener is registered in onArgumentsChanged on the
     * first-load path and removed in onCleared.
     */
    private val commentsRepository = CommentsRepository()
    /**
     * Refreshed from isLoggedIn after loads and repository changes, forced by the sign-in flows,
     * and disposed in onCleared.
     */
    val signedIn: ObservableValue<Boolean> = ObservableValue(false)
    /**
     * Invoked by queueComment and queueReply when the user is not logged in, and by switchRegion
     * when an existing session must be redone.
     */
    var onSignInRequired: (() -> Unit)? = null
    
    /**
     * On any repository change, refreshes signedIn and reloads the current user, which reloads the
     * comments whenever a commenter comes back.
     */
    private val commentsRepositoryListener = object : EventListener<CommentsRepository> {
        override fun onEvent(e: CommentsRepository) {
            signedIn.set(commentsRepository.isLoggedIn)
            loadCurrentUser()
        }
    }
    
    companion object
    
    val loaded: ObservableValue<Boolean> = ObservableValue(false)
    /**
     * Holds DEFAULT when idle, PROGRESS while loading and ERROR after a failure; paging in
     * onCommentItemShown only starts from DEFAULT.
     */
    val progressState: ObservableValue<ScriptOptions> = ObservableValue(ScriptOptions.DEFAULT)
    val errorMessage: ObservableValue<String?> = ObservableValue<String?>(null)
    val signingIn: ObservableValue<Boolean> = ObservableValue(false)
    /**
     * Null means nothing has been loaded yet, and onArgumentsChanged relies on that to choose
     * between a first load and a restore. The list holds top-level items with nested children, and
     * UI positions count them depth-first.
     */
    val commentsList: ObservableValue<List<CommentItem>?> = ObservableValue<List<CommentItem>?>(null)
    val currentUser: ObservableValue<Commenter?> = ObservableValue<Commenter?>(null)
    
    /**
     * Assigned only in onArgumentsChanged; getShortId, getHexArgument and getDomainArgument throw
     * if they run earlier.
     */
    private lateinit var arguments: Arguments
    /**
     * A post or reply deferred until sign-in; the sign-in flows invoke it once and then clear it.
     */
    private var pendingAction: (() -> Unit)? = null
    
    /**
     * Read from the repository on every access, so moderator and count checks see current data.
     */
    val commentsStats: CommentCounter
        get() = commentsRepository.commentCounterValue
    
    
    var onStatusChanged: ((ScriptOptions) -> Unit)? = null
    var onReplyStatusChanged: ((ScriptOptions) -> Unit)? = null
    var onCommentPosted: ((Int, CommentItem) -> Unit)? = null
    var onCommentsLoaded: ((List<CommentItem>) -> Unit)? = null
    var onProgressUpdate: ((Int, Int) -> Unit)? = null
    var onMessage: ((CatScript) -> Unit)? = null
    var onClose: (() -> Unit)? = null
    var onRetry: (() -> Unit)? = null
    
    var cancelAction: (() -> Unit)? = null
    
    /**
     * Must be assigned before showCommentActions runs, or the access throws.
     */
    lateinit var onShowCommentActionsPopup: (List<MenuItem>) -> Unit
            
    var onItemSelected: ((Int) -> Unit)? = null
    
    var onNameRequired: ((String) -> Unit)? = null
    
    var onReplyCallback: ((Int, CommentItem) -> Unit)? = null
            
    var onReportCallback: ((String, String) -> Unit)? = null
            
    var onBlockCallback: ((Int, String) -> Unit)? = null
    
    var onShadowBanCallback: ((Int, String) -> Unit)? = null
    
    /**
     * Keeps only the latest delete coroutine, and replyJob only the latest vote; onCleared cancels
     * whichever is held.
     */
    private var commentJob: Job? = null
    private var replyJob: Job? = null
    
    /**
     * If a list already exists, the repository's comments are republished from a posted
     * main-thread task and signedIn is refreshed without a network reload. Otherwise this is a
     * first load: the listener is registered, then either the current user is loaded first or the
     * comments are reloaded directly.
     */
    fun onArgumentsChanged(args: Arguments) {
        this.arguments = args
        loaded.set(commentsList.get() != null)
        if (commentsList.get() != null) {
            ThreadManager.getMainThread().post {
                commentsList.set(commentsRepository.getComments_())
            }
            signedIn.set(commentsRepository.isLoggedIn)
            return
        }
        
        // A PROGRESS state that is already set is set again from a posted task, so it is written
        // after this call returns.
        if (progressState.get() == ScriptOptions.PROGRESS) {
            ThreadManager.getMainThread().post {
                progressState.set(ScriptOptions.PROGRESS)
            }
        }
        
        commentsRepository.getCommenterEvent().add(commentsRepositoryListener)
        // When logged in but with no commenter cached, loadCurrentUser fetches it and then reloads
        // the comments itself, so reloadComments must not run as well.
        if (commentsRepository.isLoggedIn && commentsRepository.commenterValue == null) {
            loadCurrentUser()
            return
        }
        reloadComments()
    }
    
    
    /**
     * Runs on Main and fetches the commenter on IO. A non-null commenter is stored in currentUser
     * and followed by a reload, unless a sign-in is under way: that reloads the list itself once it
     * is done. A null commenter goes through applyLoadResult with null items and no error, which
     * ends in ERROR with the translated "Error" text. Any exception only sets ERROR.
     */
    private fun loadCurrentUser() {
        CoroutineScope(CoroutineExceptionHandler { _, _ -> progressState.set(ScriptOptions.ERROR) } + Dispatchers.Main).launch {
            loaded.set(false)
            progressState.set(ScriptOptions.PROGRESS)
            val commenter = withContext(Dispatchers.IO) {
                commentsRepository.fetchCommenter() 
            }
            if (commenter != null) {
                currentUser.set(commenter)
            }
            
            if (commenter != null) {
                if (signingIn.get() != true) reloadComments()
            } else {
                val result = CommentsRepository.Companion.CommentTreeResult(null)
                applyLoadResult(result)
            }
        }
    }
    
    
    /**
     * With null items it sets ERROR and joins the error's title and details with a newline, or
     * uses the translated "Error" if no error is attached; loaded is left unchanged. On success it
     * clears the message and publishes the list with DEFAULT state.
     */
    private fun applyLoadResult(result: CommentsRepository.Companion.CommentTreeResult) {
        val items = result.items
        if (items == null) {
            progressState.set(ScriptOptions.ERROR)
            val ex = result.error
            if (ex == null) {
                errorMessage.set(StringUtils.translate("Error"))
            } else {
                errorMessage.set("${ex.getTitle()}\n${ex.getDetails()}")
            }
            return
        }
        
        errorMessage.set(null)
        loaded.set(true)
        progressState.set(ScriptOptions.DEFAULT)
        commentsList.set(items)
        signedIn.set(commentsRepository.isLoggedIn)
    }
    
    
    /**
     * Republishes the repository's whole accumulated list rather than just the new page, then
     * hands the page alone to onCommentsLoaded. On null, loaded stays false as loadMoreComments
     * left it.
     */
    private fun applyMoreComments(list: List<CommentItem>?) {
        if (list == null) {
            progressState.set(ScriptOptions.ERROR)
            return
        }
        loaded.set(true)
        progressState.set(ScriptOptions.DEFAULT)
        commentsList.set(commentsRepository.getComments_())
        onCommentsLoaded?.invoke(list)
    }
    
    
    /**
     * Maps a null list to Resource.error(null) and any other list to a success, so the callback is
     * always called exactly once.
     */
    private fun deliverReplies(list: List<CommentItem>?, callback: (Resource) -> Unit) {
        if (list == null) {
            callback(Resource.error(null))
            return
        }
        callback(Resource.success(list))
    }
    
    
    /**
     * Used by fetchComments when the hex argument is present, and returns silently if it is
     * absent. After publishing the subtree, it finds the targeted comment and opens a reply to it
     * through onReplyCallback with its flat index.
     */
    private fun applyReplyLoadResult(result: CommentsRepository.Companion.CommentTreeResult) {
        val itemHex = getHexArgument() ?: return
        val items = result.items
        if (items == null) {
            progressState.set(ScriptOptions.ERROR)
            return
        }
        loaded.set(true)
        progressState.set(ScriptOptions.DEFAULT)
        commentsList.set(items)
        
        val foundList = findItemByToken(itemHex)
        if (foundList != null) onReplyCallback?.invoke(foundList.index, foundList.item)
        signedIn.set(commentsRepository.isLoggedIn)
    }
    
    
    // Depth-first walk over the comment tree; the index counts every visited item.
    private fun findItemByToken(hex: String): ItemIndex? {
        val list: List<CommentItem>? = commentsList.get() ?: return null
        val tree = list!!
        val queue = ArrayList<CommentItem>(tree)
        var index = 0
        while (queue.isNotEmpty()) {
            val item: CommentItem = queue.removeAt(0)
            if (item.hex == hex) return ItemIndex(item, index)
            // Inserting the children at the front, ahead of the remaining siblings, yields
            // pre-order: a parent, then all its descendants, then the next sibling.
            if (item.children.isNotEmpty()) queue.addAll(0, item.children)
            index++
        }
        return null
    }
    
    /**
     * Same traversal as getItemAt, matched by hex instead of position. It throws when the item is
     * not in the list, so a reply whose parent has left the list fails in sendReply.
     */
    private fun getItemIndex(item: CommentItem, list: List<CommentItem>): Int {
        val queue = ArrayList<CommentItem>(list)
        var index = 0
        while (queue.isNotEmpty()) {
            val current = queue.removeAt(0)
            if (item.hex == current.hex) return index
            if (current.children.isNotEmpty()) queue.addAll(0, current.children)
            index++
        }
        throw RuntimeException("Item NOT found hex=${item.hex}, count=${list.size}")
    }
    
    /**
     * Finishes a sign-in that has already logged in. It requests the comment tree for the shortId,
     * waits for it, reloads the list, runs the pending action and marks the user signed in. An
     * exception only clears signingIn.
     */
    fun signInWithGoogleToken() {
        p("CommentsViewModel", "signInWithGoogleToken")
        CoroutineScope(CoroutineExceptionHandler { _, _ -> signingIn.set(false) } + Dispatchers.Main).launch {
            signingIn.set(true)
            val future = Channel<Unit>()
            commentsRepository.refreshModeratorStatus(getShortId()).onFinishSignal.addCallback {
                future.trySend(Unit)
            }
            future.receive()
            loadCommentsSuspend()
            pendingAction?.invoke()
            pendingAction = null
            signedIn.set(true)
            signingIn.set(false)
        }
    }
    
    /**
     * Logs in with the token and waits for the task. A failure shows an error message and leaves
     * signedIn false. The isActive checks stop the flow after each wait if the coroutine was
     * cancelled. On success it follows the same steps as the overload with no token.
     */
    fun signInWithGoogleToken(token: String) {
        p("CommentsViewModel", "signInWithGoogleToken")
        CoroutineScope(CoroutineExceptionHandler { _, _ -> signingIn.set(false) } + Dispatchers.Main).launch {
            signingIn.set(true)
            val future = Channel<Unit>()
            val task = commentsRepository.loginWithAccessToken(token)
            task.onFinishSignal.addCallback {
                future.trySend(Unit)
            }
            future.receive()
            val ok = task.isSuccess
            if (!isActive) return@launch
            if (!ok) {
                onMessage?.invoke(CatScript(StringUtils.translate("Error"), false))
                signedIn.set(ok)
                signingIn.set(false)
                return@launch
            }
            commentsRepository.refreshModeratorStatus(getShortId()).onFinishSignal.addCallback {
                future.trySend(Unit)
            }
            future.receive()
            if (!isActive) return@launch
            loadCommentsSuspend()
            pendingAction?.invoke()
            pendingAction = null
            signedIn.set(ok)
            signingIn.set(false)
        }
    }
    
    /**
     * Despite its name, this logs in with a commenter token. On success the name starts as the
     * custom name, and the commenter's own name replaces it unless that is empty or "anonymous". A
     * non-empty name finishes sign-in unless the build's store equals the one excluded store, in
     * which case onNameRequired is asked for a name. onNameRequired must be set, or checkNotNull
     * throws. Any failure signs out.
     */
    fun sendComment(commenterToken: String) {
        p("CommentsViewModel", "signInWithCommenterToken")
        RuntimeChecks.assertMainThread()
        signingIn.set(true)
        val task = commentsRepository.loginWithCommenterToken(commenterToken)
        task.onFinishSignal.addCallback {
            if (task.isSuccess && commentsRepository.commenterValue != null) {
                var name = commentsRepository.getCustomName() ?: ""
                val commenter = commentsRepository.commenterValue
                // Example: custom name "Ann" and commenter name "anonymous" leave name as "Ann",
                // while commenter name "Bo" makes it "Bo".
                if (commenter != null && commenter.name.isNotEmpty() && commenter.name != "anonymous") {
                    name = commenter.name
                }
                if (name != "" && AppBuild.store != Store.HUAWEI) {
                    signInWithGoogleToken()
                } else {
                    checkNotNull(onNameRequired).invoke(name)
                }
            } else {
                signingIn.set(false)
                onMessage?.invoke(CatScript(StringUtils.translate("Error"), false))
                signedIn.set(false)
                commentsRepository.signOut()
            }
        }
    }
    
    /**
     * Must be called on the main thread with a non-empty shortId. Replies are fetched on IO, and a
     * null result or an exception reaches the callback as an error Resource.
     */
    fun loadReplies(item: CommentItem, callback: (Resource) -> Unit) {
        ThreadManager.getMainThread().assertThread()
        check(getShortId().isNotEmpty())
        CoroutineScope(CoroutineExceptionHandler { _, _ -> deliverReplies(null, callback) } + Dispatchers.Main).launch {
            val replies = withContext(Dispatchers.IO) {
                commentsRepository.requestSubTree(getShortId(), item)
            }
            deliverReplies(replies, callback)
        }
    }
    
    /**
     * The index is a flat depth-first position, resolved by getItemAt, which throws when it is out
     * of range. This runs in viewModelScope, so clearing the view model cancels it. On success the
     * message names the user and the Settings/Advanced/Blocked accounts path, and the list is
     * reloaded.
     */
    fun blockUser(index: Int) {
        val list: List<CommentItem>? = commentsList.get() ?: return
        val tree = list!!
        val item: CommentItem = getItemAt(index, tree)
        viewModelScope.launch(CoroutineExceptionHandler { _, _ -> signingIn.set(false) } + Dispatchers.Main) {
            signingIn.set(true)
            val ok = async(Dispatchers.IO) {
                commentsRepository.blockCommenter(item.author.id, item.hex, item.shortId)
            }.await()
            signingIn.set(false)
            val message: String = if (!ok) {
                StringUtils.translate("Error")
            } else {
                StringUtils.format("{0} blocked", item.author.name) + "\n" + StringUtils.format("You can unblock the user in {0}", StringUtils.getSettingsTitle() + "/" + StringUtils.translate("Advanced") + "/" + StringUtils.translate("Blocked accounts"))
            }
            onMessage?.invoke(CatScript(message, true))
            
            if (ok) {
                loadCommentsSuspend()
            }
        }
    }
    
    /**
     * Waits on the repository's banCommenter task, then reports with banned/unbanned wording and
     * the Banned accounts path. The list is reloaded only on success.
     */
    fun unblockUser(index: Int) {
        val list: List<CommentItem>? = commentsList.get() ?: return
        val tree = list!!
        val item: CommentItem = getItemAt(index, tree)
        viewModelScope.launch(CoroutineExceptionHandler { _, _ -> signingIn.set(false) } + Dispatchers.Main) {
            signingIn.set(true)
            val future = Channel<Unit>()
            val task = commentsRepository.banCommenter(item.author.id, item.shortId)
            task.onFinishSignal.addCallback {
                future.trySend(Unit)
            }
            future.receive()
            signingIn.set(false)
            val message: String = if (task.isSuccess) {
                StringUtils.format("{0} banned", item.author.name) + "\n" + StringUtils.format("You can unban the user in {0}", StringUtils.getSettingsTitle() + "/" + StringUtils.translate("Advanced") + "/" + StringUtils.translate("Banned accounts"))
            } else {
                StringUtils.translate("Error")
            }
            onMessage?.invoke(CatScript(message, true))
            
            if (task.isSuccess) {
                loadCommentsSuspend()
            }
        }
    }
    
    /**
     * Sets the list to empty rather than null before fetching, so the screen clears while a later
     * onArgumentsChanged still treats it as loaded.
     */
    private suspend fun loadCommentsSuspend() {
        commentsList.set(emptyList())
        fetchComments()
    }
    
    /**
     * Example: for the tree [A{B, C}, D], indices 0 to 3 give A, B, C and D, while index 4
     * exhausts the queue and throws.
     */
    private fun getItemAt(index: Int, tree: List<CommentItem>): CommentItem {
        val queue = ArrayList<CommentItem>(tree)
        var i = 0
        while (queue.isNotEmpty()) {
            val it = queue.removeAt(0)
            if (i == index) return it
            if (it.children.isNotEmpty()) queue.addAll(0, it.children)
            i++
        }
        throw RuntimeException("Item NOT found for index=$index, count=${tree.size}")
    }
    
    /**
     * Only builds the confirmation text and hands it to the UI with the same index; nothing
     * changes until the UI acts on the confirmation.
     */
    fun confirmShadowBan(index: Int) {
        val list: List<CommentItem>? = commentsList.get() ?: return
        val tree = list!!
        val item: CommentItem = getItemAt(index, tree)
        val message = StringUtils.format("Are you sure to shadow-ban {0}?", item.author.name)
        onShadowBanCallback?.invoke(index, message)
    }
    
    
    /**
     * Like confirmShadowBan, but the text goes to onBlockCallback, whose confirmation is expected
     * to lead to blockUser with this index.
     */
    fun confirmBlock(index: Int) {
        val list: List<CommentItem>? = commentsList.get() ?: return
        val tree = list!!
        val item: CommentItem = getItemAt(index, tree)
        val message = StringUtils.format("Are you sure to block {0}?", item.author.name)
        onBlockCallback?.invoke(index, message)
    }
    
    /**
     * Cancels repository requests and the tracked jobs, disposes loaded and signedIn, drops the
     * callbacks and unregisters the repository listener.
     */
    override fun onCleared() {
        commentsRepository.cancelRequests()
        loaded.dispose()
        onSignInRequired = null
        cancelAction = null
        onRetry = null
        onBlockCallback = null
        onNameRequired = null
        onMessage = null
        onReportCallback = null
        commentJob?.cancel()
        commentJob = null
        replyJob?.cancel()
        replyJob = null
        onStatusChanged = null
        onClose = null
        onReplyCallback = null
        signedIn.dispose()
        commentsRepository.getCommenterEvent().remove(commentsRepositoryListener)
    }
    
    
    /**
     * Same flow as sendComment but logs in with an ID token and a callback name. Here any
     * non-empty name finishes sign-in with no store check, and an empty name asks onNameRequired.
     */
    fun signInWithIdToken2(idToken: String, callbackName: String) {
        p("signInWithIdToken()")
        p("CommentsViewModel", "signInWithIdToken")
        RuntimeChecks.assertMainThread()
        signingIn.set(true)
        val task = commentsRepository.loginWithIdToken(idToken, callbackName)
        task.onFinishSignal.addCallback {
            if (task.isSuccess && commentsRepository.commenterValue != null) {
                var name = commentsRepository.getCustomName() ?: ""
                val commenter = commentsRepository.commenterValue
                if (commenter != null && commenter.name.isNotEmpty() && commenter.name != "anonymous") {
                    name = commenter.name
                }
                if (name == "") {
                    checkNotNull(onNameRequired).invoke(name)
                } else {
                    signInWithGoogleToken()
                }
            } else {
                signingIn.set(false)
                onMessage?.invoke(CatScript(StringUtils.translate("Error"), false))
                signedIn.set(false)
                commentsRepository.signOut()
            }
        }
    }
    
    
    /**
     * Unlike closeSignIn, this also signs the repository out.
     */
    fun onCancelSignIn() {
        p("CommentsViewModel", "onCancelSignIn")
        cancelAction?.invoke()
        commentsRepository.signOut()
    }
    
    fun closeSignIn() {
        cancelAction?.invoke()
    }
    
    /**
     * Resets the session state: the repository signs out and both signedIn and currentUser are
     * cleared.
     */
    fun clearSignInAndError() {
        commentsRepository.signOut()
        signedIn.set(false)
        currentUser.set(null)
    }
    
    
    /**
     * Requires a non-empty name, or check throws IllegalStateException. The flow counts as ok only
     * if setting the name succeeds and a commenter is then available. Only then is the tree
     * requested, the list reloaded and the pending action run. signedIn ends up equal to ok either
     * way.
     */
    fun updateNameAndFinishSignIn(name: String) {
        p("CommentsViewModel", "updateNameAndFinishSignIn: $name")
        check(name.isNotEmpty())
        CoroutineScope(CoroutineExceptionHandler { _, _ -> signingIn.set(false) } + Dispatchers.Main).launch {
            signingIn.set(true)
            val future = Channel<Unit>()
            val task = commentsRepository.updateProfileName(name)
            task.onFinishSignal.addCallback {
                future.trySend(Unit)
            }
            future.receive()
            var ok = false
            if (task.isSuccess) {
                val commenter = commentsRepository.commenterValue
                if (commenter != null) {
                    currentUser.set(commenter)
                    ok = true
                }
            }
            if (ok) {
                commentsRepository.refreshModeratorStatus(getShortId()).onFinishSignal.addCallback {
                    future.trySend(Unit)
                }
                future.receive()
                loadCommentsSuspend()
                pendingAction?.invoke()
                pendingAction = null
            }
            signedIn.set(ok)
            signingIn.set(false)
            p("CommentsViewModel", "updateNameAndFinishSignIn: finished ok=$ok")
        }
    }
    
    /**
     * Triggers paging when the last top-level item appears. It does nothing while a hex subtree is
     * shown, for replies (level above 1), while not idle, or when the total count is zero.
     * Example: a total of 50 with 20 loaded and the last item on screen calls loadMoreComments;
     * with 50 of 50 loaded nothing happens.
     */
    fun onCommentItemShown(item: CommentItem) {
        val commentHex: String? = getHexArgument()
        
        if (commentHex != null) return
        
        if (item.level > 1) return
        
        if (progressState.get() != ScriptOptions.DEFAULT) return
        
        val totalCount: Int = commentsRepository.commentCounterValue.count
        
        if (totalCount == 0) return
        
        val size: Int = commentsRepository.getComments_().size
        if (size < totalCount) {
            val list = commentsList.get()
            // Compared against the last item of the published list, which holds top-level items
            // only.
            if (list != null && item == list[list.size - 1]) {
                p("CommentsViewModel", "onCommentItemShown: last item shown $item")
                loadMoreComments()
            }
        }
    }
    
    fun onItemClicked(position: Int) {
        val onCommentClicked = this.onItemSelected
        onCommentClicked?.invoke(position)
    }
    
    /**
     * The suspend call runs on Main. A false result or an exception shows the error message, and
     * the list is not reloaded here.
     */
    fun deleteComment(commentItem: CommentItem) {
        commentJob = CoroutineScope(CoroutineExceptionHandler { _, _ -> onMessage?.invoke(CatScript(StringUtils.translate("Error"), false)) } + Dispatchers.Main).launch {
            val ok = commentsRepository.deleteComment(commentItem.hex, commentItem.shortId)
            // The repository takes the comment out of the list held here, so the list is published
            // anew (through null: an equal value is not a change) for the rows to follow.
            commentsList.set(null); commentsList.set(commentsRepository.getComments_())
            if (!ok) {
                onMessage?.invoke(CatScript(StringUtils.translate("Error"), false))
            }
        }
    }
    
    /**
     * When not logged in, the post is stored in pendingAction and the UI is asked to sign in. A
     * later queue call replaces an earlier pending action.
     */
    fun queueComment(message: String) {
        if (commentsRepository.isLoggedIn) {
            postNewComment(message)
            return
        }
        this.pendingAction = {
            postNewComment(message)
        }
        val onSignIn = this.onSignInRequired
        onSignIn?.invoke()
    }
    
    fun onSwitchRegion() {
        switchRegion()
    }
    
    /**
     * Resolves the flat depth-first position to the item before passing both to the UI.
     */
    fun onReplyClicked(position: Int) {
        val comments: List<CommentItem>? = commentsList.get() ?: return
        val list = comments!!
        val item: CommentItem = getItemAt(position, list)
        val onReply = this.onReplyCallback
        onReply?.invoke(position, item)
    }
    
    /**
     * Builds the report body from the quoted comment text, a link to the comment's anchor (built
     * from the build domain, shortId and hex), and the author's name, separated by blank lines.
     * The subject is the fixed text "Bad comment".
     */
    fun reportComment(position: Int) {
        val list: List<CommentItem>? = commentsList.get() ?: return
        val comments = list!!
        val item: CommentItem = getItemAt(position, comments)
        val url: String = "http://landscape.${AppBuild.getDomain()}/l/${getShortId()}#commento-${item.hex}"
        val sb = StringBuilder()
        sb.append("\"${item.text}\"").append("\n").append("\n")
        sb.append(url).append("\n")
        sb.append("\n")
        sb.append("Author: ${item.author.name}").append("\n").append("\n").append("\n")
        val bodyText = sb.toString()
        val onReport = this.onReportCallback
        onReport?.invoke("Bad comment", bodyText)
    }
    
    
    fun retryLoad() {
        reloadComments()
    }
    
    /**
     * Same deferral as queueComment, except that the pending reply also clears pendingAction
     * itself once it has run.
     */
    fun queueReply(message: String, replyCommentItem: CommentItem) {
        val isLoggedIn = commentsRepository.isLoggedIn
        
        if (isLoggedIn) {
            sendReply(message, replyCommentItem)
            return
        }
        
        this.pendingAction = {
            sendReply(message, replyCommentItem)
            pendingAction = null
        }
        val onSignIn = this.onSignInRequired
        onSignIn?.invoke()
    }
    
    /**
     * Menu ids: 0 Reply always; 1 Delete when logged in and either the author or a moderator; 2
     * Report when logged out or not the author; 3 Block when logged in and not the author; 4
     * Shadow-ban when that also holds for a moderator. Example: a logged-in non-moderator viewing
     * someone else's comment sees Reply, Report and Block.
     */
    fun showCommentActions(position: Int, commentItem: CommentItem) {
        val user = currentUser.get()
        val loggedIn = user != null
        
        val items: MutableList<MenuItem> = mutableListOf()
        items.add(MenuItem(0, StringUtils.translate("Reply")))
        val isOwn = if (user != null) commentItem.author.id == user.id else false
        if ((commentsStats.isModerator() || isOwn) && loggedIn) {
            items.add(MenuItem(1, StringUtils.translate("Delete")))
        }
        if (!loggedIn || !isOwn) {
            items.add(MenuItem(2, StringUtils.translate("Report")))
        }
        if (user != null && commentItem.author.id != user.id) {
            items.add(MenuItem(3, StringUtils.format("Block {0}", commentItem.author.name)))
        }
        if (user != null && commentItem.author.id != user.id && commentsStats.isModerator()) {
            items.add(MenuItem(4, StringUtils.format("Shadow-ban {0}", commentItem.author.name)))
        }
        
        onShowCommentActionsPopup(items)
    }
    
    /**
     * Chooses the login path in this order: the license manager's isVkSignIn flag leads to
     * commenter-token login run on the main thread; the excluded store, then the platform's
     * ID-token flag, lead to ID-token login with different callback names; otherwise token sign-in
     * is used. The token is redacted before logging.
     */
    fun onSignInSuccess(token: String) {
        d("CommentsViewModel", "onSignInSuccess: token=" + LogUtils.redact(token))
        if (YoModel.licenseManager.isVkSignIn()) {
            ThreadManager.getMainThread().execute {
                sendComment(token)
            }
            return
        }
        if (AppBuild.store == Store.HUAWEI) {
            signInWithIdToken2(token, "huawei_callback")
            return
        }
        if (Platform.useIdTokenSignIn()) {
            signInWithIdToken2(token, "google_callback")
            return
        }
        signInWithGoogleToken(token)
    }
    
    /**
     * The direction value is passed to the repository unchanged, and each call replaces replyJob.
     */
    fun voteComment(index: Int, direction: Int) {
        val handler = CoroutineExceptionHandler { _, _ -> onMessage?.invoke(CatScript(StringUtils.translate("Error"), false)) }
        val list: List<CommentItem>? = commentsList.get() ?: return
        val tree = list!!
        val item: CommentItem = getItemAt(index, tree)
        replyJob = CoroutineScope(handler + Dispatchers.Main).launch {
            val ok = commentsRepository.likeComment(item.hex, item.shortId, direction)
            if (!ok) {
                onMessage?.invoke(CatScript(StringUtils.translate("Error"), false))
            }
        }
    }
    
    private fun getHexArgument(): String? {
        return arguments.getOptionalString("hex")
    }
    
    private fun getDomainArgument(): String? {
        return arguments.getOptionalString("domain")
    }
    
    /**
     * Strips the fixed package-style prefix when the argument starts with it, case-sensitively;
     * for example, the prefix followed by "abc" becomes "abc", and any other value is returned as
     * is.
     */
    private fun getShortId(): String {
        val raw = arguments.getString("shortId")
        
        val prefix = "com.yowindow."
        if (raw.startsWith(prefix, false)) {
            return raw.replace(prefix, "", false)
        }
        return raw
    }
    
    
    /**
     * Toggles the manual domain id: "#default" becomes "#russian", and any other id becomes
     * "#default". It cancels the API's pending requests, reloads the comments, and, if logged in,
     * closes the sign-in UI and asks for sign-in again.
     */
    private fun switchRegion() {
        p("CommentsViewModel", "switching region")
        val api = CommentsServer
        
        val currentDomainId = api.resolveDomainId()
        val newDomainId = if (currentDomainId == "#default") "#russian" else "#default"
        api.manualDomainId = newDomainId
        commentsRepository.cancelRequests(); commentsRepository.api_.initService()
        CoroutineScope(CoroutineExceptionHandler { _, e -> e.printStackTrace(); signingIn.set(false); progressState.set(ScriptOptions.ERROR) } + Dispatchers.Main).launch {
            signingIn.set(true)
            loadCommentsSuspend()
            signingIn.set(false)
        }
        if (commentsRepository.isLoggedIn) {
            closeSignIn()
            onSignInRequired?.invoke()
        }
    }
    
    /**
     * Must be called on the main thread with a non-empty shortId. Any exception during the fetch
     * sets ERROR.
     */
    private fun reloadComments() {
        ThreadManager.getMainThread().assertThread()
        check(getShortId().isNotEmpty())
        CoroutineScope(CoroutineExceptionHandler { _, _ -> progressState.set(ScriptOptions.ERROR) } + Dispatchers.Main).launch {
            fetchComments()
        }
    }
    
    
    /**
     * Driven by the task's finish callback rather than a coroutine. Success with loaded comments
     * reaches applyMoreComments with the page, and anything else reaches it with null.
     */
    fun loadMoreComments() {
        ThreadManager.getMainThread().assertThread()
        check(getShortId().isNotEmpty())
        val errorHandler = CoroutineExceptionHandler { _, _ -> applyMoreComments(null) }
        loaded.set(false)
        progressState.set(ScriptOptions.PROGRESS)
        val task = commentsRepository.requestCommentsWithPaging(getShortId())
        task.onFinishSignal.addCallback {
            if (task.isSuccess && task.rootComments != null) {
                applyMoreComments(checkNotNull(task.rootComments))
            } else {
                applyMoreComments(null)
            }
        }
    }
    
    
    /**
     * With a hex argument it loads that subtree on IO, which requires the domain argument, since
     * checkNotNull throws without it, and the result goes to applyReplyLoadResult. Otherwise it
     * waits for the full request and builds a result from the repository's comments or from the
     * task's error for applyLoadResult.
     */
    private suspend fun fetchComments() {
        RuntimeChecks.assertMainThread()
        loaded.set(false)
        progressState.set(ScriptOptions.PROGRESS)
        val hex = getHexArgument()
        val result = if (hex != null) {
            withContext(Dispatchers.IO) {
                commentsRepository.requestCommentTree(getShortId(), hex, checkNotNull(getDomainArgument()))
            }
        } else {
            // Suspends until the task reports that it has finished.
            val future = Channel<Unit>()
            val task = commentsRepository.requestComments(getShortId())
            task.onFinishSignal.addCallback {
                future.trySend(Unit)
            }
            future.receive()
            if (task.isSuccess) {
                CommentsRepository.Companion.CommentTreeResult(commentsRepository.getComments_())
            } else {
                CommentsRepository.Companion.CommentTreeResult(null, task.error)
            }
        }
        if (hex != null) {
            applyReplyLoadResult(result)
        } else {
            applyLoadResult(result)
        }
    }
    
    
    /**
     * Reports progress through onStatusChanged. A null result is thrown as an exception, so the
     * handler reports ERROR. Success hands the new comment to onCommentPosted with index -1,
     * meaning it is not a reply.
     */
    private fun postNewComment(message: String) {
        CoroutineScope(CoroutineExceptionHandler { _, _ -> onStatusChanged?.invoke(ScriptOptions.ERROR) } + Dispatchers.Main).launch {
            onStatusChanged?.invoke(ScriptOptions.PROGRESS)
            signingIn.set(true)
            loaded.set(false)
            val commentItem: CommentItem? = withContext(Dispatchers.IO) {
                commentsRepository.postComment(getShortId(), message, null)
            }
            signingIn.set(false)
            loaded.set(true)
            if (commentItem == null) throw Exception("Error sending comment")
            onStatusChanged?.invoke(ScriptOptions.SUCCESS)
            onCommentPosted?.invoke(-1, commentItem)
        }
    }
    
    
    /**
     * On success the parent's flat index is looked up in the current list, which must be non-null.
     * The new reply goes to onCommentPosted with that index, and any exception reaches the handler
     * as ERROR.
     */
    private fun sendReply(text: String, item: CommentItem) {
        CoroutineScope(CoroutineExceptionHandler { _, _ -> onReplyStatusChanged?.invoke(ScriptOptions.ERROR) } + Dispatchers.Main).launch {
            onReplyStatusChanged?.invoke(ScriptOptions.PROGRESS)
            val reply: CommentItem? = withContext(Dispatchers.IO) {
                commentsRepository.postComment(getShortId(), text, item.hex)
            }
            if (reply != null) {
                onReplyStatusChanged?.invoke(ScriptOptions.SUCCESS)
                val list = checkNotNull(commentsList.get())
                val index = getItemIndex(item, list)
                onCommentPosted?.invoke(index, reply)
            } else {
                onReplyStatusChanged?.invoke(ScriptOptions.ERROR)
            }
        }
    }
    
    
    /**
     * Pairs a found comment with its flat depth-first index for findItemByToken.
     */
    private inner class ItemIndex(val item: CommentItem, val index: Int)
}
