/*
 * The task stand-ins as their callers use them: finish handlers once, after the work, on the
 * task's thread; a composite's order and failure; a JSON request's post, parse and errors (against a
 * small HTTP server on loopback, with the first commit's PagedQuery as the body).
 */
package rs.core

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import requests.PagedQuery
import rs.core.json.JsonRequestTask
import rs.core.task.BackgroundTask
import rs.core.task.CompositeTask
import rs.core.task.WorkerTask
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private lateinit var server: HttpServer
    private val requests = ArrayList<String>()

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            requests.add("${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("Origin")} $body")
            val (code, answer) = when (ex.requestURI.path) {
                "/list" -> 200 to """{"success":true,"count":2}"""
                "/text" -> 200 to "not json"
                else -> 500 to "server down"
            }
            val bytes = answer.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun runUntilFinished(vararg tasks: BackgroundTask) {
        val end = System.currentTimeMillis() + 10_000
        while (tasks.any { !it.isFinished } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private class Work(private val log: MutableList<String>, private val name: String, private val fail: Boolean = false) : WorkerTask() {
        var workThread: Thread? = null
        override val result: Any? get() = name

        override fun doRun() {
            workThread = Thread.currentThread()
            log.add(name)
            if (fail) throw IllegalStateException("$name failed")
        }
    }

    @Test
    fun finishHandlersRunOnceAfterTheWorkOnTheMainThread() {
        val log = ArrayList<String>()
        val task = Work(log, "work")
        task.onFinishCallback = BackgroundTask.EventListener { log.add("callback on main=${Looper.myLooper() == Looper.getMainLooper()}") }
        task.onFinishSignal.add { log.add("signal ${it.task.isSuccess}") }
        task.start()
        runUntilFinished(task)
        task.done()
        task.errorFinish(RsError("late"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("work", "callback on main=true", "signal true"), log)
        assertFalse(task.workThread === Looper.getMainLooper().thread)
        assertNull(task.error)
    }

    @Test
    fun compositeRunsChildrenInOrderAndFailsWhenOneFails() {
        val log = ArrayList<String>()
        val composite = CompositeTask()
        composite.add(Work(log, "a"), false, "successive")
        composite.add(Work(log, "b", fail = true), true, "successive")
        composite.add(Work(log, "c"), false, "successive")
        composite.start()
        runUntilFinished(composite)
        assertEquals(listOf("a", "b", "c"), log)
        assertTrue(composite.isSuccess)

        val failing = CompositeTask()
        val last = Work(log, "e")
        failing.add(Work(log, "d", fail = true), false, "successive")
        failing.add(last, false, "successive")
        failing.start()
        runUntilFinished(failing)
        assertEquals("error: java.lang.IllegalStateException: d failed", failing.error.toString())
        assertTrue(last.isCancelled)
        assertFalse(log.contains("e"))
    }

    @Test
    fun jsonRequestPostsParsesAndReportsErrors() {
        val query = PagedQuery()
        query.setCommenterToken("anonymous")
        query.setPath("/l/abc")
        query.setPage(2)
        query.setPerPage(20)
        val ok = JsonRequestTask(url("/list"), query.toQueryString())
        ok.headers = mapOf("Origin" to "http://landscape.test")
        val down = JsonRequestTask(url("/down"), JsonObject(emptyMap()))
        val text = JsonRequestTask(url("/text"), "{}")
        listOf(ok, down, text).forEach { it.start() }
        runUntilFinished(ok, down, text)

        assertTrue(requests.contains("""POST /list http://landscape.test {"commenterToken":"anonymous","path":"/l/abc","sort":"newest","page":2,"per_page":20}"""))
        assertTrue(ok.isSuccess())
        assertEquals("2", (ok.getResponseJson() as JsonObject)["count"]!!.jsonPrimitive.content)
        assertTrue(down.error.toString().startsWith("error: HTTP 500"))
        assertEquals("server down", down.getResponseText())
        assertFalse(text.isSuccess)
        assertSame(null, text.json)
    }
}
