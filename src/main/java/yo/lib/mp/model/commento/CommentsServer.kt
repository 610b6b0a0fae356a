/*
 * Builds the endpoint URLs and the request headers for the comments server. Each URL getter is
 * recomputed on every read from baseUrl, which joins the protocol, the "commento." host prefix and
 * the domain resolved from resolveDomainId. Setting manualDomainId therefore changes all later
 * URLs with no other reset.
 */
package yo.lib.mp.model.commento

import config.AppConfig

import domain.DomainResolver

object CommentsServer {
    /**
     * When non-null, this replaces DomainResolver's default domain id for every URL built here.
     */
    var manualDomainId: String? = null

    val bannedCommentersUrl: String
        get() = this.baseUrl + "commenter/banned"

    val baseUrl: String
        get() = baseUrlForDomain(DomainResolver.resolveDomain(this.resolveDomainId()))

    private val googleCallbackUrl: String
        get() = this.baseUrl + "oauth/yowindow/callback"

    val mediaType: String = "application/json"

    private val newGoogleCallbackUrl: String
        get() = this.baseUrl + "oauth/yowindow/google_callback"

    val newTokenUrl: String
        get() = this.baseUrl + "commenter/token/new"

    val origin: String
        get() = DomainResolver.getProtocol() + "landscape." + AppConfig.getRootDomain()

    val originHeader: String = "Origin"

    val rootCommentsUrl: String
        get() = this.baseUrl + "comment/rootlist"

    val selfUrl: String
        get() = this.baseUrl + "commenter/self"

    val unBanCommenterUrl: String
        get() = this.baseUrl + "commenter/unban"

    val updateNameUrl: String
        get() = this.baseUrl + "commenter/update-name"

    /**
     * A null manualDomainId falls back to the default id, so the result is never null.
     */
    fun resolveDomainId(): String = if (this.manualDomainId != null) this.manualDomainId!! else DomainResolver.getDefaultDomainId()

    /**
     * For domain "example.org" the result is the protocol plus "commento.example.org/api/". The
     * trailing slash is what the relative paths in the getters above are appended to.
     */
    fun baseUrlForDomain(domain: String): String = DomainResolver.getProtocol() + "commento." + domain + "/api/"

    /**
     * The only header is Origin, and its value points at the landscape subdomain of the app's root
     * domain.
     */
    fun buildBaseHeaders(): Map<String, String> = mutableMapOf(
            CommentsServer.originHeader to this.origin
        )

    fun buildGoogleCallbackUrl(commenterToken: String, googleAccessToken: String): String {
        return this.googleCallbackUrl + "?commenterToken=" + commenterToken + "&googleAccessToken=" + googleAccessToken
    }

    fun buildLandscapeCommentPath(shortLandscapeId: String): String = "/l/" + shortLandscapeId

    fun buildNewGoogleCallbackUrl(commenterToken: String, googleIdToken: String): String {
        return this.newGoogleCallbackUrl + "?commenterToken=" + commenterToken + "&idToken=" + googleIdToken
    }

    /**
     * The callback name becomes the last path segment under "oauth/yowindow/". The three-argument
     * overload below adds the commenter token and the id token as query parameters.
     */
    fun buildTokenSignInCallbackUrl(callbackName: String): String = this.baseUrl + "oauth/yowindow/" + callbackName

    fun buildTokenSignInCallbackUrl(commenterToken: String, idToken: String, callbackName: String): String {
        return buildTokenSignInCallbackUrl(callbackName) + "?commenterToken=" + commenterToken + "&idToken=" + idToken
    }

    /**
     * A null domain means the currently resolved domain, the same one baseUrl uses.
     */
    fun getBanCommenterUrl(domain: String?): String {
        return "${this.baseUrlForDomain(domain ?: DomainResolver.resolveDomain(this.resolveDomainId()))}commenter/ban"
    }

    const val commenterTokenParam: String = "commenterToken"
    const val googleAccessTokenParam: String = "googleAccessToken"
}
