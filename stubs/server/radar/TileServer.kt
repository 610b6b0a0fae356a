/*
 * Stand-in for the radar tile service: a small HTTP server on 127.0.0.1 that answers
 *   POST /authorize/token, form body user=<u>&password=<p>
 *                                                  {"token":"..."} for its one account, else 401,
 *   GET /api/v1/image/tile/{z}/{x}/{y}/{time}/{id} with "Authorization: Bearer <token>"
 *                                                  a 256x256 PNG made for that tile, else 401.
 * Each tile image is one colour drawn from its z/x/y/time/id with a darker frame, so different
 * tiles look different. The client finds it through the "yo.radarServer" system property (its base
 * address) and signs in with "yo.radarUser"/"yo.radarPassword".
 * Standalone: mvn -q compile exec:java -Dexec.mainClass=server.radar.TileServer -Dexec.args="8092 radar secret"
 */
package server.radar

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

object TileServer {
    private const val SIZE = 256
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val tilePath = Regex("/api/v1/image/tile/(\\d+)/(\\d+)/(\\d+)/([^/]+)/(\\d+)")

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.getOrNull(0)?.toInt() ?: 8092, args.getOrNull(1) ?: "radar", args.getOrNull(2) ?: "secret")
        println("radar tile server on http://127.0.0.1:${server.address.port}/ (-Dyo.radarServer=http://127.0.0.1:${server.address.port}/)")
    }

    /** Starts serving the account user/password on 127.0.0.1:port (0 = any free port); stop() the result when done. */
    fun start(port: Int, user: String, password: String): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/authorize/token") { it.use { ex -> authorize(ex, user, password) } }
        server.createContext("/api/v1/image/tile/") { it.use { ex -> tile(ex) } }
        server.start()
        return server
    }

    private fun authorize(exchange: HttpExchange, user: String, password: String) {
        val form = exchange.requestBody.readBytes().decodeToString().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (exchange.requestMethod != "POST" || form["user"] != user || form["password"] != password) return reply(exchange, 401, "text/plain", "unauthorized".toByteArray())
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        reply(exchange, 200, "application/json", """{"token":"$token"}""".toByteArray())
    }

    private fun tile(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) return reply(exchange, 401, "text/plain", "unauthorized".toByteArray())
        val match = tilePath.matchEntire(exchange.requestURI.path) ?: return reply(exchange, 404, "text/plain", "no such tile".toByteArray())
        reply(exchange, 200, "image/png", image(match.groupValues.drop(1).joinToString("/").hashCode()))
    }

    private fun image(seed: Int): ByteArray {
        val colour = 0x404040 or (seed and 0xBFBFBF)
        val frame = (colour shr 1) and 0x7F7F7F
        val image = BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until SIZE) for (x in 0 until SIZE) {
            image.setRGB(x, y, if (x < 4 || y < 4 || x >= SIZE - 4 || y >= SIZE - 4) frame else colour)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun reply(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
