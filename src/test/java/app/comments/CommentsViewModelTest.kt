/*
 * The comments screen's jobs through CommentsViewModel and CommentsRepository against the local
 * comments server: load and page, open a linked comment, sign in (with a post queued before it),
 * post, reply, expand replies, the action menu, vote, report, delete, rename, sign out, block,
 * shadow-ban as moderator, the region switch and retry after an error.
 */
package app.comments

import android.os.Bundle
import app.comments2.DownloadRootCommentsTask
import app.comments2.SignInWithIdTokenTask
import commento.web.CommentoWebClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import runtime.Arguments
import ui.CatScript
import ui.MenuItem
import ui.Resource
import ui.ScriptOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.commento.CommentsServer

@RunWith(RobolectricTestRunner::class)
class CommentsViewModelTest {
    @get:Rule
    val rule = CommentsServerRule("Mod")

    /**
     * Lazy, so the client is made inside a test body, after the rule has started the server and
     * set the comment domain properties.
     */
    private val client by lazy { CommentoWebClient() }

    /**
     * Signs the name in against the rule's server and returns that commenter's token.
     */
    private fun token(name: String) = rule.run(SignInWithIdTokenTask(name, "google_callback")).commenterToken

    /**
     * Posts on "/l/village" under parent ("root" for a top-level comment) and returns the new id.
     * The moderator test uses domain to post to the Russian host.
     */
    private fun post(token: String, text: String, parent: String = "root", domain: String? = null) =
        client.postComment(token, "/l/village", text, parent, domain)!!.id!!

    /**
     * Packs the pairs as strings in a Bundle, hands them to a new view model and waits until its
     * load has settled.
     */
    private fun open(vararg args: Pair<String, String>): CommentsViewModel {
        val vm = CommentsViewModel()
        vm.onArgumentsChanged(Arguments(Bundle().apply { args.forEach { putString(it.first, it.second) } }))
        awaitIdle(vm)
        return vm
    }

    private fun awaitIdle(vm: CommentsViewModel) {
        ShadowLooper.idleMainLooper()
        // Waits until progress has left PROGRESS and no sign-in is running.
        rule.await("load") { vm.progressState.get() != ScriptOptions.PROGRESS && vm.signingIn.get() == false }
    }

    private fun texts(vm: CommentsViewModel) = vm.commentsList.get()!!.map { it.text }

    private fun signIn(vm: CommentsViewModel, name: String) {
        vm.onSignInSuccess(name)
        // Waits for the signed-in user first, then for the reload that follows the sign-in to
        // settle.
        rule.await("sign-in") { vm.signedIn.get() == true && vm.currentUser.get() != null }
        awaitIdle(vm)
    }

    @Test
    fun loadsPagesAndOpensLinkedComment() {
        val bob = token("Bob")
        // 55 posts are more than one page of 50. The first load holds 50 newest first, so "c54"
        // leads, while the stats count all 55.
        repeat(55) { post(bob, "c$it") }
        val vm = open("shortId" to "village")
        assertEquals(50, vm.commentsList.get()!!.size)
        assertEquals("newest first", "c54", texts(vm)[0])
        assertEquals(55, vm.commentsStats.count)

        var page: List<CommentItem>? = null
        vm.onCommentsLoaded = { page = it }
        // Showing the last item asks for the next page. onCommentsLoaded gets the 5 left over, and
        // the list grows to 55.
        vm.onCommentItemShown(vm.commentsList.get()!!.last())
        rule.await("page 2") { page != null }
        assertEquals(5, page!!.size)
        assertEquals(55, vm.commentsList.get()!!.size)

        // The chain is top, then mid, then leaf. Opened with leaf's hex, the list holds only the
        // root "top", and onReplyCallback reports 2 with the leaf item.
        val top = post(bob, "top")
        val mid = post(bob, "mid", top)
        val leaf = post(bob, "leaf", mid)
        var reply: Pair<Int, CommentItem>? = null
        val linked = CommentsViewModel()
        linked.onReplyCallback = { i, item -> reply = i to item }
        linked.onArgumentsChanged(Arguments(Bundle().apply {
            putString("shortId", "village"); putString("hex", leaf); putString("domain", "localhost:${rule.server.port}")
        }))
        rule.await("linked comment") { reply != null }
        assertEquals(listOf("top"), texts(linked))
        assertEquals(2, reply!!.first)
        assertEquals("leaf", reply!!.second.text)
    }

    @Test
    fun signedInUserPostsRepliesVotesReportsDeletesAndSignsOut() {
        val bobs = post(token("Bob"), "from Bob")
        val vm = open("shortId" to "village")
        var askedToSignIn = false
        vm.onSignInRequired = { askedToSignIn = true }
        val posted = ArrayList<Pair<Int, CommentItem>>()
        vm.onCommentPosted = { i, item -> posted += i to item }

        // While signed out, this only raises onSignInRequired. After signIn, the queued post is
        // sent and reported with index -1, and it sits above Bob's comment.
        vm.queueComment("mine")
        assertTrue("an anonymous post asks for sign-in first", askedToSignIn && posted.isEmpty())
        signIn(vm, "Ann")
        rule.await("queued post") { posted.size == 1 }
        assertEquals(-1, posted[0].first)
        assertEquals("mine", posted[0].second.text)
        assertEquals(listOf("mine", "from Bob"), texts(vm))

        // A reply to the item at index 1 is reported with that index. Its replies then hold "re"
        // as the single child.
        vm.queueReply("re", vm.commentsList.get()!![1])
        rule.await("reply") { posted.size == 2 }
        assertEquals(1, posted[1].first)
        var replies: Resource? = null
        vm.loadReplies(vm.commentsList.get()!![1]) { replies = it }
        rule.await("replies") { replies != null }
        assertEquals(listOf("re"), (replies!!.data as List<*>).map { (it as CommentItem).children.single().text })

        var menu: List<MenuItem> = emptyList()
        vm.onShowCommentActionsPopup = { menu = it }
        vm.showCommentActions(0, vm.commentsList.get()!![0])
        // The user's own comment offers ids 0 and 1, and Bob's offers 0, 2 and 3. A moderator
        // later gets all of 0 to 4.
        assertEquals(listOf(0, 1), menu.map { it.id })
        vm.showCommentActions(1, vm.commentsList.get()!![1])
        assertEquals(listOf(0, 2, 3), menu.map { it.id })

        val messages = ArrayList<CatScript>()
        vm.onMessage = { messages += it }
        // The vote on Bob's comment counts, which is the 1 like checked after the reload. The vote
        // on Ann's own comment is refused with a message.
        vm.voteComment(1, 1)
        vm.voteComment(0, 1)
        rule.await("vote on own comment refused") { messages.isNotEmpty() }
        var report: String? = null
        vm.onReportCallback = { _, body -> report = body }
        vm.reportComment(1)
        // The report body must link the comment by its anchor on the page and name its author.
        assertTrue(report!!, report!!.contains("/l/village#commento-$bobs") && report!!.contains("Author: Bob"))

        // Deleting Ann's comment drops the count to 1. The reload then shows only Bob's comment,
        // which keeps the earlier like.
        vm.deleteComment(vm.commentsList.get()!![0])
        rule.await("delete") { vm.commentsStats.count == 1 }
        vm.retryLoad()
        awaitIdle(vm)
        assertEquals(listOf("from Bob"), texts(vm))
        assertEquals(1, vm.commentsList.get()!![0].likes)

        // The new name must reach both the "customName" setting and the server profile behind the
        // stored token.
        vm.updateNameAndFinishSignIn("Anna")
        awaitIdle(vm)
        assertEquals("Anna", YoModel.settings.getString("customName", null))
        assertEquals("Anna", client.self(YoModel.settings.getString("commenterToken", null)!!)!!.commenter.name)

        // Clears the signed-in flag and removes the stored "commenterToken".
        vm.clearSignInAndError()
        assertFalse(vm.signedIn.get())
        assertFalse(YoModel.settings.contains("commenterToken"))
    }

    @Test
    fun moderatorBansUserBlocksAndSwitchesRegion() {
        val bob = token("Bob")
        post(bob, "from Bob")
        post(token("Cid"), "from Cid")
        post(bob, "russian", domain = "ru.localhost:${rule.server.port}")
        val vm = open("shortId" to "village")
        signIn(vm, "Mod")
        assertTrue(vm.commentsStats.isModerator)
        var menu: List<MenuItem> = emptyList()
        vm.onShowCommentActionsPopup = { menu = it }
        vm.showCommentActions(1, vm.commentsList.get()!![1])
        assertEquals(listOf(0, 1, 2, 3, 4), menu.map { it.id })

        val messages = ArrayList<String>()
        vm.onMessage = { messages += it.text }
        // The message must start with "Bob banned" and the list keep only Cid's comment. Bob
        // himself still downloads both his comments.
        vm.unblockUser(texts(vm).indexOf("from Bob"))
        rule.await("ban") { messages.isNotEmpty() }
        awaitIdle(vm)
        assertTrue(messages[0], messages[0].startsWith("Bob banned"))
        assertEquals(listOf("from Cid"), texts(vm))
        assertEquals("a shadow-banned user still sees his comments",
            2, rule.run(DownloadRootCommentsTask(bob, "village", 1, 50)).commentTree!!.count)

        var askedToSignIn = false
        vm.onSignInRequired = { askedToSignIn = true }
        // Switching sets manualDomainId to "#russian". The list then shows only the post made on
        // the Russian host, and sign-in is asked for again.
        vm.onSwitchRegion()
        awaitIdle(vm)
        assertEquals("#russian", CommentsServer.manualDomainId)
        assertEquals(listOf("russian"), texts(vm))
        assertTrue(askedToSignIn)

        // Index 0 is Bob's Russian post. Blocking it must give a "Bob blocked" message and leave
        // the list empty.
        vm.blockUser(0)
        rule.await("block") { messages.size == 2 }
        awaitIdle(vm)
        assertTrue(messages[1], messages[1].startsWith("Bob blocked"))
        assertEquals(emptyList<String>(), texts(vm))
    }

    @Test
    fun errorThenRetry() {
        // Port 1 is not the local server, so the load ends in ERROR. Once the property points back
        // at the server, retryLoad reaches DEFAULT with an empty list, since nothing was posted.
        System.setProperty("comments.domain", "localhost:1")
        val vm = open("shortId" to "village")
        assertEquals(ScriptOptions.ERROR, vm.progressState.get())
        System.setProperty("comments.domain", "localhost:${rule.server.port}")
        vm.retryLoad()
        awaitIdle(vm)
        assertEquals(ScriptOptions.DEFAULT, vm.progressState.get())
        assertEquals(emptyList<String>(), texts(vm))

        // A linked open with a 64-character hex on the port-1 domain, where a region switch reload
        // must end in ERROR.
        val linked = open("shortId" to "village", "hex" to "a".repeat(64), "domain" to "localhost:1")
        linked.onSwitchRegion()
        awaitIdle(linked)
        assertEquals("a failed reload after a region switch", ScriptOptions.ERROR, linked.progressState.get())
    }
}
