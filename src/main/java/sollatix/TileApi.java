/*
 * Retrofit description of two calls: a streamed GET for one image tile built from z, x, y, time
 * and id path segments with an Authorization header, and a POST sending user and password as form
 * fields in its body.
 */
package sollatix;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface TileApi {
    @Streaming
    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    Call<ResponseBody> fetchTile(
            @Path("z") int z,
            @Path("x") int x,
            @Path("y") int y,
            @Path("time") String time,
            @Path("id") int id,
            @Header("Authorization") String authorization
    );

    @FormUrlEncoded
    @POST("authorize/token")
    Call<ResponseBody> authorize(@Field("user") String user, @Field("password") String password);
}
