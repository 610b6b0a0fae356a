/*
 * Retrofit description of the UGC service: POST weather sends one user weather report as a JSON
 * object of its fields. Java, because Retrofit takes no wildcard types and the callers pass a
 * Map of any key and value types: the raw Map and Object go through UgcJson's serializers.
 */
package api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UgcApi {
    @POST("weather")
    Call<Object> postWeather(@Body Map fields);
}
