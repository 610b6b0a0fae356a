/*
 * Wraps a comment server's HTTP API as blocking calls. Each call builds a JSON request object,
 * sends it as a string body through a Retrofit service, and turns the string reply into a typed
 * result or null. Services are built lazily per domain by serviceForDomain and then cached. Calls
 * that take a domain are routed through it, while newToken, self, unblockCommenter and
 * blockedCommenters always use the current default service. The default is set at construction and
 * re-pointed only by initService, so calls with other domains leave those domain-less calls on
 * the app's own server.
 */
package commento.web

import domain.DomainResolver
import http.HttpClientProvider
import app.comments.log.CommentTreeLogger
import requests.BlockCommenterRequest
import requests.BlockResult
import requests.BlockedCommentersRequest
import requests.BlockedCommentersResult
import requests.CommentLikeResult
import requests.CommentResponse
import requests.CommentTree
import requests.CommenterResponse
import requests.CommenterTokenBody
import requests.DeleteCommentRequest
import requests.DeleteResult
import requests.LikeCommentRequest
import requests.NewTokenResult
import requests.PostCommentRequest
import requests.RequestContextRequest
import requests.RequestContextResult
import requests.SubTreeCommentListRequest
import requests.UnblockCommenterRequest
import requests.UnblockResult
import rs.core.json.JsonUtils
import session.SessionStore
import yo.lib.mp.model.commento.CommentsServer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class CommentoWebClient {
    /**
     * Keyed by the exact domain string. Entries are never removed, so each distinct domain keeps
     * one Retrofit service for the client's lifetime.
     */
    private val serviceCache = mutableMapOf<String, CommentoWebService>()
    /**
     * The default service, used when a domain is null and by the calls that take no domain. It
     * stays unassigned until initService first sets it, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webService: CommentoWebService

    /**
     * Kotlin runs property initializers and init blocks in textual order. This block must
     * therefore stay below serviceCache, which initService reaches through serviceForDomain.
     */
    init {
        initService()
    }

    /**
     * Used as the configuration block for the JSON converter that serviceForDomain registers for
     * every newly built service.
     */
    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }

    fun newToken(): NewTokenResult? {
        // execute() runs synchronously on the calling thread. A network IOException is not caught
        // here and propagates to the caller.
        val response = webService.newToken().execute()
        CommentTreeLogger.log("CommentoWebClient", "newToken: response code=${response.code()}")
        // A non-2xx status, an empty body, or a reply that fails to parse all end in null, so
        // callers cannot tell these cases apart.
        if (response.isSuccessful == false) {
            val body = response.errorBody()
            if (body != null) {
                CommentTreeLogger.log("CommentoWebClient", "newToken: error ${body.string()}")
            }
            return null
        }
        val responseString = response.body() ?: return null
        try {
            // The reply arrives as a raw String, because the scalars converter handles String
            // bodies. It is parsed here rather than by Retrofit.
            return NewTokenResult.create(JsonUtils.parse(responseString) as JsonObject)
        } catch (e: SerializationException) {
            CommentTreeLogger.error("CommentoWebClient", "newToken: error parsing response")
            return null
        }
    }

    fun self(token: String): CommenterResponse? {
        // The commenter token travels inside the JSON body rather than in a header, as in every
        // request this class sends.
        val payload = JsonUtils.stringify(CommenterTokenBody(token).toJson())
        val response: Response<String> = webService.self(body = payload).execute()
        CommentTreeLogger.log("CommentoWebClient", "self: response code=${response.code()}")
        if (response.isSuccessful == false) {
            val body = response.errorBody()
            if (body != null) {
                CommentTreeLogger.log("CommentoWebClient", "self: error ${body.string()}")
            }
            return null
        }
        val responseString = response.body() ?: return null

        return try {
            CommenterResponse.create(JsonUtils.parse(responseString) as JsonObject)
        } catch (e: SerializationException) {
            CommentTreeLogger.error("CommentoWebClient", "self: error parsing response")
            null
        }
    }

    fun requestContext(
        commentHex: String,
        domain: String,
    ): RequestContextResult? {
        // domain is non-null here, so this always selects or builds a specific service. Building
        // one also makes it the new default.
        val service = serviceForDomain(domain)
        val builder: RequestContextRequest = RequestContextRequest()
        builder.setCommentHex(commentHex)
        val payload: JsonObject = builder.toJson()
        val response: Response<String> = service.requestContext(body = JsonUtils.stringify(payload)).execute()
        CommentTreeLogger.log("CommentoWebClient", "requestContext: response code=${response.code()}")
        if (response.isSuccessful == false) {
            val body = response.errorBody()
            if (body != null) {
                CommentTreeLogger.log("CommentoWebClient", "requestContext: error ${body.string()}")
            }
            return null
        }
        val responseString: String = response.body() ?: return null
        return try {
            RequestContextResult.create(JsonUtils.parse(responseString) as JsonObject)
        } catch (e: SerializationException) {
            CommentTreeLogger.error("CommentoWebClient", "requestContext: error parsing response")
            null
        }
    }

    fun deleteComment(
        token: String,
        commentHex: String,
        domain: String?,
    ): DeleteResult? {
        // A null domain falls back to the current default service without changing it.
        val service = serviceForDomain(domain)
        val builder: DeleteCommentRequest = DeleteCommentRequest()
        builder.setCommenterToken(token)
        builder.setCommentHex(commentHex)
        val payload: JsonObject = builder.toJson()
        val response: Response<String> = service.deleteComment(body = JsonUtils.stringify(payload)).execute()
        CommentTreeLogger.log("CommentoWebClient", "deleteComment: response code=${response.code()}")
        if (response.isSuccessful == false) {
            val body = response.errorBody()
            if (body != null) {
                CommentTreeLogger.log("CommentoWebClient", "deleteComment: error ${body.string()}")
            }
            return null
        }
        val responseString = response.body() ?: return null
        return try {
            DeleteResult.create(JsonUtils.parse(responseString) as JsonObject)
        } catch (e: SerializationException) {
            CommentTreeLogger.error("CommentoWebClient", "deleteComment: error parsing response")
            null
        }
    }


    fun postComment(
        token: String,
        path: String,
        comment: String,
        parentCommentHex: String,
        domain: String? = null,
    ): CommentResponse? {
        val service = serviceForDomain(domain)
        val builder: PostCommentRequest = PostCommentRequest()
        // Throws IllegalStateException before any request is sent when the session has no override
        // domain. The domain URL in the payload comes from the session, independently of the
        // domain argument that picks the server.
        val overrideDomain = checkNotNull(SessionStore.getOverrideDomain())
        val overrideUrl = SessionStore.overrideUrl(overrideDomain)
        builder.setDomainUrl(overrideUrl)
        builder.setCommenterToken(token)
        builder.setPath(path)
        builder.setComment(comment)
        builder.setParentHex(parentCommentHex)
        val payload: JsonObject = builder.toJson()
        val response: Response<String> = service.postComment(body = JsonUtils.stringify(payload)).execute()
        CommentTreeLogger.log("CommentoWebClient", "self: response code=${response.code()}")
        if (response.isSuccessful == false) {
            val body = response.errorBody()
            if (body != null) {
                CommentTreeLogger.log("CommentoWebClient", "self: error ${body.string()}")
            }
            return null
        }
        val responseString = response.body() ?: return null
        return try {
            CommentResponse.create(JsonUtils.parse(responseString) as JsonObject)
        } catch (e: SerializationException) {
            CommentTreeLogger.error("CommentoWebClient", "postComment: error parsing response")
            null
        }
    }

    fun initService() {
        // The domain is resolved from the current domain id at call time. Calling this again after
        // the id changes re-points the default to a non-null domain's service, reusing the cached
        // one if that domain was seen before.
        webService = serviceForDomain(DomainResolver.resolveDomain(CommentsServer.resolveDomainId()))
    }

    // One service per domain is cached; initService picks the default among them.
    fun serviceForDomain(domain: String?): CommentoWebService {
        // Trace: construction builds service A for the resolved domain, so the default is A. A
        // call with domain B finds no cache entry and builds B, and the default stays A, so a later
        // blockedCommenters still goes to A's server. A null domain returns whatever the default is
        // at that moment.
        if (domain == null) return webService

        val service = serviceCache[domain]
        if (service != null) return service

        // A fresh JSON converter is configured for each new service. Retrofit tries converter
        // factories in registration order, and the scalars factory is added first, so the String
        // request and response bodies used by this class go through it.
        val jConverter: Json = Json { configureJson(this) }
        val json: MediaType = "application/json".toMediaType()
        val client: OkHttpClient = HttpClientProvider.client()

        val base = CommentsServer.baseUrlForDomain(domain)

        val retrofit: Retrofit =
            Retrofit.Builder()
                .client(client)
                .baseUrl(base)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(
                    jConverter.asConverterFactory(json),
                ).build()
        val created =
            retrofit.create(
                CommentoWebService::class.java,
            )
        serviceCache[domain] = created
        return created
    }

    fun subTreeCommentList(
        token: String,
        path: String,
        parentHex: String,
        webClientDomain: String?,
    ): CommentTree? {
        val service = serviceForDomain(webClientDomain)
        val builder: SubTreeCommentListRequest = SubTreeCommentListRequest()
        builder.setCommenterToken(token)
        builder.setPath(path)
        builder.setParentHex(parentHex)
        val payload: JsonObject = builder.toJson()
        val response: Response<String> = service.subTreeCommentList(body = JsonUtils.stringify(payload)).execute()
        CommentTreeLogger.log("CommentoWebClient", "subTreeCommentList: response code=${response.code()}")
        if (response.isSuccessful == false) {
            val body = response.errorBody()
            if (body != null) {
                CommentTreeLogger.log("CommentoWebClient", "subTreeCommentList: error ${body.string()}")
            }
            return null
        }
        val responseString = response.body() ?: return null
        // Declared outside the try so the catch branch can return it. It is still null there
        // whenever CommentTree.create throws, because the assignment happens only after create
        // returns.
        var result: CommentTree? = null
        return try {
            result = CommentTree.create(JsonUtils.parse(responseString) as JsonObject)
            // The tree remembers which domain it was loaded from
            result.setDomain(webClientDomain)
            result
        } catch (e: SerializationException) {
            CommentTreeLogger.error("CommentoWebClient", "subTreeCommentList: error parsing response")
            result
        }
    }

    fun blockCommenter(
        token: String,
        commenterHex: String,
        commentHex: String,
        domain: String?,
    ): BlockResult? {
        val service = serviceForDomain(domain)
        // Sent to the server picked by domain. unblockCommenter always uses the default service,
        // so a block and its undo reach the same server only when the default matches this domain.
        val b = BlockCommenterRequest()
        b.setCommenterToken(token)
        b.setCommenterHex(commenterHex)
        b.setCommentHex(commentHex)
        val response: Response<String> = service.blockCommenter(body = JsonUtils.stringify(b.toJson())).execute()
        CommentTreeLogger.log("CommentoWebClient", "blockCommenter: response code=${response.code()}")
        if (response.isSuccessful == false) {
            val body = response.errorBody()
            if (body != null) {
                CommentTreeLogger.log("CommentoWebClient", "blockCommenter: error ${body.string()}")
            }
            return null
        }
        val responseString = response.body() ?: return null
        try {
            val jsObj = JsonUtils.parse(responseString) as JsonObject
            return BlockResult.create(jsObj)
        } catch (e: SerializationException) {
            CommentTreeLogger.error("CommentoWebClient", "deleteComment: error parsing response")
        }
        return null
    }

    fun unblockCommenter(
        token: String,
        commenterHex: String,
    ): UnblockResult? {
        // Takes no domain, so the request goes to whichever server the default service targets
        // when this is called.
        val builder: UnblockCommenterRequest = UnblockCommenterRequest()
        builder.setCommenterToken(token)
        builder.setCommenterHex(commenterHex)
        val payload: JsonObject = builder.toJson()
        val response: Response<String> = webService.unblockCommenter(body = JsonUtils.stringify(payload)).execute()
        CommentTreeLogger.log("CommentoWebClient", "unblockCommenter: response code=${response.code()}")
        if (response.isSuccessful == false) {
            val body = response.errorBody()
            if (body != null) {
                CommentTreeLogger.log("CommentoWebClient", "unblockCommenter: error ${body.string()}")
            }
            return null
        }
        val responseString = response.body() ?: return null
        try {
            val jsObj = JsonUtils.parse(responseString) as JsonObject
            return UnblockResult.create(jsObj)
        } catch (e: SerializationException) {
            CommentTreeLogger.error("CommentoWebClient", "deleteComment: error parsing response")
        }
        return null
    }

    fun likeComment(
        token: String,
        commentHex: String,
        domain: String?,
        direction: Int,
    ): CommentLikeResult? {
        val service = serviceForDomain(domain)
        val b = LikeCommentRequest()
        b.setCommenterToken(token)
        b.setCommentHex(commentHex)
        // direction is forwarded unchanged. Nothing here checks its range, so the values that are
        // accepted are decided by LikeCommentRequest or the server.
        b.setDirection(direction)
        val response: Response<String> = service.likeComment(body = JsonUtils.stringify(b.toJson())).execute()
        CommentTreeLogger.log("CommentoWebClient", "likeComment: response code=${response.code()}")
        if (response.isSuccessful == false) {
            val body = response.errorBody()
            if (body != null) {
                CommentTreeLogger.log("CommentoWebClient", "likeComment: error ${body.string()}")
            }
            return null
        }
        val responseString = response.body() ?: return null
        try {
            val jsObj = JsonUtils.parse(responseString) as JsonObject
            return CommentLikeResult.create(jsObj)
        } catch (e: SerializationException) {
            CommentTreeLogger.error("CommentoWebClient", "likeComment: error parsing response")
        }
        return null
    }

    fun blockedCommenters(token: String): BlockedCommentersResult? {
        // Takes no domain, so the list comes from whichever server the default service currently
        // targets. That may differ from the server a blockCommenter call was routed to.
        val b = BlockedCommentersRequest()
        b.setCommenterToken(token)
        val payload = b.toJson()
        val payloadStr: String = JsonUtils.stringify(payload)
        val response: Response<String> = webService.blockedCommenters(body = payloadStr).execute()
        CommentTreeLogger.log("CommentoWebClient", "blockedCommenters: response code=${response.code()}")
        if (response.isSuccessful == false) {
            val body = response.errorBody()
            if (body != null) {
                CommentTreeLogger.log("CommentoWebClient", "blockedCommenters: error ${body.string()}")
            }
            return null
        }
        val responseString = response.body() ?: return null
        try {
            val jsObj = JsonUtils.parse(responseString) as JsonObject
            return BlockedCommentersResult.create(jsObj)
        } catch (e: SerializationException) {
            CommentTreeLogger.error("CommentoWebClient", "deleteComment: error parsing response")
        }
        return null
    }
}
