/*
 * Client of the radar tile service (sollatix.TileApi): authorizes with the account the
 * AuthProvider gives, keeps the token, and fetches tiles by z/x/y/time/id with it, authorizing
 * again once when the service refuses the token. The service's base address is the
 * "yo.radarServer" system property; the account is "yo.radarUser"/"yo.radarPassword".
 * authorize and fetchTile block: call them off the main thread, or use loadTile.
 */
package yo.lib.mp.model.radar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import http.HttpClientProvider
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.Retrofit
import sollatix.AuthProvider
import sollatix.TileApi

class RadarTileClient(private val authProvider: AuthProvider = AuthProvider { settingsAccount() }) {
    private val api: TileApi = Retrofit.Builder()
        .baseUrl(checkNotNull(System.getProperty("yo.radarServer")) { "no radar server set (yo.radarServer)" })
        .client(HttpClientProvider.client())
        .build()
        .create(TileApi::class.java)

    @Volatile
    private var token: String? = null

    /** Signs in and returns the new token. */
    fun authorize(): String {
        val account = authProvider.authenticationData
        val response = api.authorize(account.user, account.password).execute()
        if (!response.isSuccessful) throw IOException("radar authorize failed: HTTP ${response.code()}")
        val body = response.body()!!.string()
        return Json.parseToJsonElement(body).jsonObject.getValue("token").jsonPrimitive.content.also { token = it }
    }

    /** The tile image, authorizing first when there is no token yet. */
    fun fetchTile(z: Int, x: Int, y: Int, time: String, id: Int): Bitmap {
        var response = api.fetchTile(z, x, y, time, id, "Bearer " + (token ?: authorize())).execute()
        if (response.code() == 401) response = api.fetchTile(z, x, y, time, id, "Bearer " + authorize()).execute()
        if (!response.isSuccessful) throw IOException("radar tile $z/$x/$y/$time/$id failed: HTTP ${response.code()}")
        return response.body()!!.use { BitmapFactory.decodeStream(it.byteStream()) }
            ?: throw IOException("radar tile $z/$x/$y/$time/$id is no image")
    }

    /** Fetches on a background thread and hands the tile, or null on failure, to onLoaded on the main thread. */
    fun loadTile(z: Int, x: Int, y: Int, time: String, id: Int, onLoaded: (Bitmap?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        thread(name = "radar-tile") {
            val tile = try {
                fetchTile(z, x, y, time, id)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            main.post { onLoaded(tile) }
        }
    }

    private companion object {
        fun settingsAccount() = AuthenticationData(System.getProperty("yo.radarUser") ?: "", System.getProperty("yo.radarPassword") ?: "")
    }
}
