/*
 * Stand-in for the comments server (the Commento-style API under "/api/" that commento.web and
 * app.comments2 talk to). A small HTTP server on loopback that keeps commenters, tokens, comments,
 * votes, blocks and bans in memory and answers every endpoint the app calls from that state. Each
 * host name ("commento.<domain>") is its own site with its own comments and bans, so the app's
 * two domain ids can point at two sites of one server. Sign-in callbacks bind a commenter token
 * to the account an identity token stands for: the account a token of the sign-in stand-ins
 * (server.signin.TestAccounts) names, an auth code only with the PKCE verifier of its challenge;
 * any other token's text is taken as the account and its display name. Commenters whose names are given as moderators moderate every site.
 * Start: start(port) (0 = any free port) in-process, or main for the README command.
 */
package server.comments

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import server.signin.TestAccounts
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class LocalCommentsServer(private val moderators: Set<String> = emptySet()) {
    private class Commenter(val hex: String, var name: String, val provider: String)

    private class Comment(
        val hex: String, val parentHex: String, val path: String, val commenterHex: String,
        val markdown: String, val created: Long,
    ) {
        var deleted = false
        val votes = HashMap<String, Int>()
    }

    private class Site {
        val comments = LinkedHashMap<String, Comment>()
        val banned = HashSet<String>()
    }

    private class Reply(val status: Int, val body: JsonObject)

    private val random = SecureRandom()
    private val tokens = HashMap<String, String?>()
    private val accounts = HashMap<String, String>()
    private val commenters = HashMap<String, Commenter>()
    private val blocks = HashMap<String, MutableSet<String>>()
    private val sites = HashMap<String, Site>()
    private var clock = 0L
    private var server: HttpServer? = null

    val port: Int get() = checkNotNull(server).address.port

    fun start(port: Int): LocalCommentsServer {
        // The default executor handles one exchange at a time, so the state needs no locks.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/api/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path.removePrefix("/api/").trim('/')
            val params = readParams(ex)
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').removePrefix("commento.")
            route(path, params, sites.getOrPut(host) { Site() })
        } catch (e: Exception) {
            Reply(400, fail(e.message ?: e.toString()))
        }
        val bytes = reply.body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(path: String, p: Map<String, String>, site: Site): Reply {
        if (path.startsWith("oauth/")) return Reply(200, signIn(path.substringAfterLast('/'), p))
        val viewer = tokens[p["commenterToken"]]
        val body = when (path) {
            "commenter/token/new" -> newToken()
            "commenter/self" -> self(p)
            "comment/rootlist" -> rootList(p, site, viewer)
            "comment/context" -> context(p, site)
            "comment/subtree" -> subtree(p, site, viewer)
            "comment/new" -> post(p, site, signedIn(viewer))
            "comment/delete" -> delete(p, site, signedIn(viewer))
            "comment/vote" -> vote(p, site, signedIn(viewer))
            "commenter/block" -> ok { blocks.getOrPut(signedIn(viewer)) { HashSet() }.add(commenterOf(p)) }
            "commenter/unblock" -> ok { blocks[signedIn(viewer)]?.remove(commenterOf(p)) }
            "commenter/blocked" -> listed(blocks[signedIn(viewer)].orEmpty())
            "commenter/update-name" -> updateName(p, signedIn(viewer))
            "commenter/ban", "commenter/unban", "commenter/banned" -> {
                if (!isModerator(viewer)) return Reply(403, fail("not a moderator"))
                when (path) {
                    "commenter/ban" -> ok { site.banned.add(commenterOf(p)) }
                    "commenter/unban" -> ok { site.banned.remove(commenterOf(p)) }
                    else -> listed(site.banned)
                }
            }
            else -> return Reply(404, fail("no such endpoint: $path"))
        }
        return Reply(200, body)
    }

    private fun newToken(): JsonObject {
        val token = hex()
        tokens[token] = null
        return buildJsonObject { put("success", true); put("commenterToken", token) }
    }

    private fun signIn(callback: String, p: Map<String, String>): JsonObject {
        val token = p["commenterToken"]
        if (token == null || !tokens.containsKey(token)) return fail("unknown commenter token")
        val identity = p["idToken"] ?: p["googleAccessToken"] ?: p["code"]
        if (identity.isNullOrEmpty()) return fail("no identity token")
        val provider = if (callback == "callback") "google" else callback.removeSuffix("_callback")
        // A token of the sign-in stand-ins names its account; their auth code needs its PKCE verifier.
        val claims = TestAccounts.read(identity)
        if (claims?.kind == "code" && !TestAccounts.verifies(claims, p["codeVerifier"])) return fail("code verifier does not match")
        val (id, name) = claims?.account?.let { it.id to it.name } ?: (identity to identity)
        val hex = accounts.getOrPut("$provider:$id") {
            hex().also { commenters[it] = Commenter(it, name, provider) }
        }
        tokens[token] = hex
        return buildJsonObject { put("success", true) }
    }

    private fun self(p: Map<String, String>): JsonObject {
        val c = commenters[tokens[p["commenterToken"]]] ?: return fail("not signed in")
        return buildJsonObject { put("success", true); put("commenter", commenterJson(c)) }
    }

    private fun rootList(p: Map<String, String>, site: Site, viewer: String?): JsonObject {
        val path = p.getValue("path")
        val newestFirst = (p["sort"] ?: "newest") == "newest"
        val tops = site.comments.values.filter { it.path == path && it.parentHex == "root" && visible(it, site, viewer) }
            .sortedBy { if (newestFirst) -it.created else it.created }
        val perPage = p["per_page"]?.toInt() ?: tops.size
        val from = ((p["page"]?.toInt() ?: 1) - 1).coerceAtLeast(0) * perPage
        val page = if (perPage <= 0 || from >= tops.size) emptyList() else tops.subList(from, minOf(from + perPage, tops.size))
        return tree(page, tops.size, viewer, null, site)
    }

    private fun context(p: Map<String, String>, site: Site): JsonObject {
        var c = site.comments[p["commentHex"]] ?: return fail("no such comment")
        if (c.parentHex == "root") return buildJsonObject { put("success", true); put("hex", "root") }
        while (c.parentHex != "root") c = site.comments.getValue(c.parentHex)
        return buildJsonObject { put("success", true); put("hex", c.hex) }
    }

    private fun subtree(p: Map<String, String>, site: Site, viewer: String?): JsonObject {
        val parent = site.comments[p["parentHex"]] ?: return fail("no such comment")
        val list = arrayListOf(parent)
        var i = 0
        while (i < list.size) {
            val hex = list[i++].hex
            list += site.comments.values.filter { it.parentHex == hex && visible(it, site, viewer) }.sortedBy { it.created }
        }
        return tree(list, list.size, viewer, parent.hex, site)
    }

    private fun post(p: Map<String, String>, site: Site, author: String): JsonObject {
        val text = p["markdown"]?.trim().orEmpty()
        if (text.isEmpty()) return fail("empty comment")
        val parent = p["parentHex"] ?: "root"
        if (parent != "root" && site.comments[parent] == null) return fail("no such parent")
        val c = Comment(hex(), parent, p.getValue("path"), author, text, now())
        site.comments[c.hex] = c
        return buildJsonObject { put("success", true); put("commentHex", c.hex); put("html", html(text)) }
    }

    private fun delete(p: Map<String, String>, site: Site, viewer: String): JsonObject {
        val c = site.comments[p["commentHex"]] ?: return fail("no such comment")
        if (c.commenterHex != viewer && !isModerator(viewer)) return fail("not allowed")
        c.deleted = true
        return buildJsonObject { put("success", true) }
    }

    private fun vote(p: Map<String, String>, site: Site, viewer: String): JsonObject {
        val c = site.comments[p["commentHex"]] ?: return fail("no such comment")
        val direction = p["direction"]?.toIntOrNull()
        if (direction == null || direction !in -1..1) return fail("bad direction")
        if (c.commenterHex == viewer) return fail("own comment")
        c.votes[viewer] = direction
        return buildJsonObject { put("success", true) }
    }

    private fun updateName(p: Map<String, String>, viewer: String): JsonObject {
        val name = p["name"]?.trim().orEmpty()
        if (name.isEmpty()) return fail("empty name")
        commenters.getValue(viewer).name = name
        return buildJsonObject { put("success", true) }
    }

    private fun tree(list: List<Comment>, count: Int, viewer: String?, rootHex: String?, site: Site) = buildJsonObject {
        put("success", true)
        put("comments", JsonArray(list.map { commentJson(it, viewer, site) }))
        put("commenters", JsonObject(list.map { it.commenterHex }.distinct().associateWith { commenterJson(commenters.getValue(it)) }))
        put("count", count)
        put("isModerator", isModerator(viewer))
        if (rootHex != null) put("rootHex", rootHex)
    }

    private fun commentJson(c: Comment, viewer: String?, site: Site) = buildJsonObject {
        put("commentHex", c.hex)
        // The replies the viewer may see, so that a page of top-level comments tells which have any.
        put("childCount", site.comments.values.count { it.parentHex == c.hex && visible(it, site, viewer) })
        put("commenterHex", c.commenterHex)
        put("parentHex", c.parentHex)
        put("markdown", c.markdown)
        put("html", html(c.markdown))
        put("likes", c.votes.values.count { it > 0 })
        put("dislikes", c.votes.values.count { it < 0 })
        put("direction", c.votes[viewer] ?: 0)
        put("deleted", c.deleted)
        put("creationDate", dateFormat().format(c.created))
    }

    private fun commenterJson(c: Commenter) = buildJsonObject {
        put("commenterHex", c.hex)
        put("name", c.name)
        put("link", "undefined")
        put("photo", "undefined")
        put("provider", c.provider)
        put("isModerator", c.name in moderators)
    }

    private fun listed(hexes: Collection<String>) = buildJsonObject {
        put("success", true)
        put("commenters", JsonArray(hexes.mapNotNull { commenters[it] }.map { commenterJson(it) }))
    }

    private fun visible(c: Comment, site: Site, viewer: String?): Boolean =
        !c.deleted && c.commenterHex !in blocks[viewer].orEmpty() &&
            (c.commenterHex !in site.banned || c.commenterHex == viewer)

    private fun isModerator(viewer: String?) = commenters[viewer]?.name?.let { it in moderators } ?: false

    private fun signedIn(viewer: String?): String = viewer ?: throw IllegalStateException("not signed in")

    private fun commenterOf(p: Map<String, String>): String =
        p["commenterHex"]?.takeIf { commenters.containsKey(it) } ?: throw IllegalArgumentException("no such commenter")

    private fun ok(action: () -> Unit): JsonObject {
        action()
        return buildJsonObject { put("success", true) }
    }

    private fun fail(message: String) = buildJsonObject { put("success", false); put("message", message) }

    private fun hex(): String = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // Strictly increasing, so comments posted within one millisecond still sort by posting order.
    private fun now(): Long {
        clock = maxOf(clock + 1, System.currentTimeMillis())
        return clock
    }

    /**
     * This only escapes &, < and > and wraps the whole text in one paragraph, whereas Commento
     * renders the markdown into HTML.
     */
    private fun html(text: String) =
        "<p>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>"

    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Query parameters plus the body: a JSON object (whatever the content type says, since the
     * app sends JSON as text/plain too), a multipart form or a url-encoded form.
     */
    private fun readParams(ex: HttpExchange): Map<String, String> {
        val params = LinkedHashMap(formParams(ex.requestURI.rawQuery ?: ""))
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        when {
            type.startsWith("multipart/") -> params += multipartParams(body, type.substringAfter("boundary=").trim('"'))
            body.trimStart().startsWith("{") -> (Json.parseToJsonElement(body) as JsonObject).forEach { (k, v) -> text(v)?.let { params[k] = it } }
            body.isNotBlank() -> params += formParams(body)
        }
        return params
    }

    private fun text(v: JsonElement): String? = (v as? JsonPrimitive)?.contentOrNull

    private fun formParams(s: String): Map<String, String> = s.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun multipartParams(body: String, boundary: String): Map<String, String> =
        body.split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)
            name?.let { it to part.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
        }.toMap()

    companion object {
        /** README command: the port (default 8080), then the names of moderators. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LocalCommentsServer(args.drop(1).toSet()).start(args.firstOrNull()?.toInt() ?: 8080)
            println("comments server on http://127.0.0.1:${server.port}/api/ (hosts commento.<domain>)")
        }
    }
}
