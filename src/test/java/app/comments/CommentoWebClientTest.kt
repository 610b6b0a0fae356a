/*
 * Sign-in tasks and the web client against the local comments server: a token signs in through
 * each sign-in task, and a signed-in user blocks, lists and unblocks a commenter (also after
 * reading a thread on another domain).
 */
package app.comments

import app.comments2.SignInWithIdTokenTask
import app.comments2.SignWithCommenterTokenTask
import app.comments2.SignWithGoogleTokenTask
import commento.web.CommentoWebClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.comments.LocalCommentsServer

@RunWith(RobolectricTestRunner::class)
class CommentoWebClientTest {
    @get:Rule
    val rule = CommentsServerRule()

    @Test
    fun signInTasksBindTokenToAccount() {
        val byId = rule.run(SignInWithIdTokenTask("Ann", "google_callback"))
        assertTrue(byId.isSuccess)
        assertEquals("Ann", byId.commenter.name)

        val byToken = rule.run(SignWithCommenterTokenTask(byId.commenterToken))
        assertEquals(byId.commenter.id, byToken.commenter.id)

        val byGoogle = rule.run(SignWithGoogleTokenTask("Ann"))
        assertTrue(byGoogle.isSuccess)
        assertEquals("the same Google account, another provider", "Ann", byGoogle.commenter.name)

        val unknown = rule.run(SignWithCommenterTokenTask(CommentoWebClient().newToken()!!.token))
        assertFalse("an unbound token has no profile", unknown.isSuccess)
    }

    @Test
    fun blockListAndUnblock() {
        val ann = rule.run(SignInWithIdTokenTask("Ann", "google_callback"))
        val bob = rule.run(SignInWithIdTokenTask("Bob", "google_callback"))
        val client = CommentoWebClient()
        val posted = client.postComment(bob.commenterToken, "/l/v", "hi", "root")!!
        assertTrue(client.blockCommenter(ann.commenterToken, bob.commenter.id, posted.id, null)!!.isSuccess)
        // A thread on another domain's server is read there; the calls that take no domain stay on the app's.
        val other = LocalCommentsServer().start(0)
        client.subTreeCommentList(ann.commenterToken, "/l/v", posted.id, "localhost:${other.port}")
        other.stop()
        assertEquals(listOf("Bob"), client.blockedCommenters(ann.commenterToken)!!.commenters.map { it.name })
        assertTrue(client.unblockCommenter(ann.commenterToken, bob.commenter.id)!!.isSuccess)
        assertTrue(client.blockedCommenters(ann.commenterToken)!!.commenters.isEmpty())
        assertFalse("no vote on one's own comment", client.likeComment(bob.commenterToken, posted.id, null, 1)!!.isSuccess)
    }
}
