/*
 * The comments server's endpoints that CommentoWebClient calls, relative to the server's "/api/"
 * base. Bodies go out and come back as JSON text; the client builds and parses them.
 */
package commento.web

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface CommentoWebService {
    @GET("commenter/token/new")
    fun newToken(): Call<String>

    @POST("commenter/self")
    fun self(@Body body: String): Call<String>

    @POST("comment/context")
    fun requestContext(@Body body: String): Call<String>

    @POST("comment/delete")
    fun deleteComment(@Body body: String): Call<String>

    @POST("comment/new")
    fun postComment(@Body body: String): Call<String>

    @POST("comment/subtree")
    fun subTreeCommentList(@Body body: String): Call<String>

    @POST("commenter/block")
    fun blockCommenter(@Body body: String): Call<String>

    @POST("commenter/unblock")
    fun unblockCommenter(@Body body: String): Call<String>

    @POST("comment/vote")
    fun likeComment(@Body body: String): Call<String>

    @POST("commenter/blocked")
    fun blockedCommenters(@Body body: String): Call<String>
}
