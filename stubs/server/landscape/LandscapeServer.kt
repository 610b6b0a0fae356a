/*
 * Stand-in for the landscape server: a small HTTP server on 127.0.0.1 that holds a catalogue of
 * landscapes (their short ids) and answers
 *   GET /l/random   the id of one of them, picked at random, as text (<base>/l/<short id>).
 * The client finds it through the "yo.landscapeServer" system property (its base address, /l
 * included) or the "landscapeServerUrl" preference.
 * Standalone: mvn -q compile exec:java -Dexec.mainClass=server.landscape.LandscapeServer -Dexec.args="8093 634 2866"
 * (the port, then the short ids it holds).
 */
package server.landscape

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object LandscapeServer {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8093, args.drop(1).ifEmpty { listOf("634", "2866") })
        println("landscape server on http://127.0.0.1:${server.address.port}/l (-Dyo.landscapeServer=http://127.0.0.1:${server.address.port}/l)")
    }

    /** Starts serving the landscapes shortIds on 127.0.0.1:port (0 = any free port); stop() the result when done. */
    fun start(port: Int, shortIds: List<String>): HttpServer {
        require(shortIds.isNotEmpty()) { "no landscapes" }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/l/random") { random(it, shortIds) }
        server.start()
        return server
    }

    private fun random(exchange: HttpExchange, shortIds: List<String>) {
        exchange.use {
            if (it.requestMethod != "GET") return reply(it, 405, "method")
            reply(it, 200, "http://${it.requestHeaders.getFirst("Host")}/l/${shortIds.random()}")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "text/plain")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
