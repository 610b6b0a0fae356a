/*
 * Stand-in for the UGC service that takes the users' weather reports: a small HTTP server on
 * 127.0.0.1 that answers
 *   POST /weather   a JSON object of report fields (weatherTypeId, keepMs, time, latitude,
 *                   longitude, altitude, accuracy); it is kept in reports() and answered {"ok":true},
 *                   or refused with 400 when it is no object or names no weather type,
 *   GET /weather    the kept reports as a JSON array.
 * The client finds it through the "yo.ugcServer" system property (its base address).
 * Standalone: mvn -q compile exec:java -Dexec.mainClass=server.ugc.UgcServer -Dexec.args=8091
 */
package server.ugc

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object UgcServer {
    private val json = Json { allowSpecialFloatingPointValues = true }
    private val kept = CopyOnWriteArrayList<JsonObject>()

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8091)
        println("UGC server on http://127.0.0.1:${server.address.port}/ (-Dyo.ugcServer=http://127.0.0.1:${server.address.port}/)")
    }

    /** Starts serving on 127.0.0.1:port (0 = any free port); stop() the result when done. */
    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/weather") { handle(it) }
        server.start()
        return server
    }

    /** The reports received so far, oldest first. */
    fun reports(): List<JsonObject> = kept.toList()

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            when (it.requestMethod) {
                "POST" -> {
                    val report = runCatching { json.parseToJsonElement(it.requestBody.readBytes().decodeToString()) }.getOrNull()
                    val type = (report as? JsonObject)?.get("weatherTypeId") as? JsonPrimitive
                    if (type == null || !type.isString || type.content.isEmpty()) return reply(it, 400, """{"error":"bad report"}""")
                    kept.add(report)
                    println("UGC report: $report")
                    reply(it, 200, """{"ok":true}""")
                }
                "GET" -> reply(it, 200, JsonArray(kept).toString())
                else -> reply(it, 405, """{"error":"method"}""")
            }
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
