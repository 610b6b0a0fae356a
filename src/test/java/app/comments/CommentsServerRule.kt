/*
 * Test support for the comments tests: starts the local comments server on a free port, points
 * the app's comment domains at it (the "comments.domain" settings), and waits for tasks and
 * coroutines while running the main looper.
 */
package app.comments

import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import rs.core.task.BackgroundTask
import server.comments.LocalCommentsServer
import yo.lib.mp.model.commento.CommentsServer

class CommentsServerRule(vararg moderators: String) : ExternalResource() {
    val server = LocalCommentsServer(moderators.toSet())

    override fun before() {
        server.start(0)
        System.setProperty("comments.domain", "localhost:${server.port}")
        System.setProperty("comments.domain.russian", "ru.localhost:${server.port}")
        CommentsServer.manualDomainId = null
    }

    override fun after() {
        server.stop()
        System.clearProperty("comments.domain")
        System.clearProperty("comments.domain.russian")
    }

    fun await(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }

    fun <T : BackgroundTask> run(task: T): T {
        task.start()
        await(task.toString()) { task.isFinished }
        return task
    }
}
