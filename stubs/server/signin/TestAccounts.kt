/*
 * Stand-in for what the sign-in services (VK ID, Google) know about their users and for the tokens
 * they issue. There is one local test account, read from the settings signin.account.id (default
 * "1001") and signin.account.name (default "Test User"; may be empty), as system properties or
 * the environment variables SIGNIN_ACCOUNT_ID / SIGNIN_ACCOUNT_NAME. The setting signin.result
 * (token, code, fail or cancel) makes the services answer the next sign-in that way.
 * Tokens are unsigned JWT-shaped strings "header.claims.": access and ID tokens carry the issuer,
 * the account id and name; an auth code also carries its PKCE challenge, so that the comments
 * server stand-in can check the verifier posted with it (S256) before it reads the account.
 */
package server.signin

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object TestAccounts {
    class Account(val id: String, val name: String)

    class Claims(val issuer: String, val kind: String, val account: Account, val challenge: String?)

    private val random = SecureRandom()
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun current(): Account = Account(setting("signin.account.id") ?: "1001", setting("signin.account.name") ?: "Test User")

    /** The answer the services give to the next sign-in, or null for their usual one. */
    fun result(): String? = setting("signin.result")

    /** kind: "access", "id" or "code"; challenge only for "code". */
    fun issue(issuer: String, kind: String, account: Account = current(), challenge: String? = null): String {
        val claims = buildJsonObject {
            put("iss", issuer)
            put("typ", kind)
            put("sub", account.id)
            put("name", account.name)
            put("jti", ByteArray(8).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) })
            if (challenge != null) put("challenge", challenge)
        }
        return part("""{"alg":"none"}""") + "." + part(claims.toString()) + "."
    }

    /** The claims of a token issued here, or null for any other text. */
    fun read(token: String): Claims? = try {
        val o = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(token.split('.')[1]))) as JsonObject
        fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        Claims(s("iss")!!, s("typ")!!, Account(s("sub")!!, s("name") ?: ""), s("challenge"))
    } catch (e: Exception) {
        null
    }

    /** The PKCE S256 check: the challenge is the unpadded URL-safe Base64 of SHA-256(verifier). */
    fun verifies(claims: Claims, verifier: String?): Boolean =
        verifier != null && claims.challenge == encoder.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun part(json: String) = encoder.encodeToString(json.toByteArray())

    private fun setting(name: String): String? =
        System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_'))
}
