/*
 * Sends maps of weather fields to the UGC service through Retrofit and reports each outcome on the
 * main thread through one shared onResult callback. The init block builds the base address from
 * the root domain, a JSON converter and the shared HTTP client, then creates the UgcApi.
 * postWeather checks app initialisation, enqueues the call and returns a handle whose cancel
 * cancels that same call.
 */
package app.weather.ugc

import api.UgcApi
import api.UgcJson
import app.AppInit
import engine.Engine as Threads
import http.HttpClientProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import net.Domains
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import rs.core.p
import rs.core.severe

class UgcWebClient {
    /**
     * All calls share this callback and read it only when their result arrives, so set it before
     * posting. When it is null, the result is dropped.
     */
    var onResult: ((Boolean) -> Unit)? = null


    fun interface Cancellable {
        fun cancel()
    }

    private val api: UgcApi


    init {
        val baseUrl = System.getProperty("yo.ugcServer") ?: ("https://ugc." + Domains.rootDomain())
        val json = Json { configureJson(this) }
        val factory = json.asConverterFactory("application/json".toMediaType())
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(factory)
            .client(HttpClientProvider.create())
            .build()
        api = retrofit.create(UgcApi::class.java)
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.allowSpecialFloatingPointValues = true
        builder.serializersModule = UgcJson.module
    }

    fun postWeather(fields: Map<*, *>): Cancellable {
        p("UgcWebClient", "postWeather: fields=" + fields.size)
        AppInit.checkReady()
        val call: Call<Any?> = api.postWeather(fields)
        // Wraps the call enqueued below, so cancel aborts this request.
        val handle = CallHandle(call)
        call.enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                p("UgcWebClient", "postWeather: response code=" + response.code())
                val thread = Threads.mainThread()
                thread.post {
                    // True only for HTTP codes 200 to 299. A 404 reports false, just like a
                    // network failure.
                    onResult?.invoke(response.isSuccessful)
                }
            }

            override fun onFailure(call: Call<Any?>, t: Throwable) {
                t.printStackTrace()
                severe(t)
                val thread = Threads.mainThread()
                thread.post {
                    onResult?.invoke(false)
                }
            }
        })
        return handle
    }

    private class CallHandle(private val call: Call<*>) : Cancellable {
        override fun cancel() {
            call.cancel()
        }
    }
}
