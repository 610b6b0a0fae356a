/*
 * The app's shared OkHttp client (client() and getClient() are the same one; create() makes a
 * separate one).
 */
package http

import okhttp3.OkHttpClient

object HttpClientProvider {
    private val shared: OkHttpClient by lazy { create() }

    fun client(): OkHttpClient = shared

    fun getClient(): OkHttpClient = shared

    fun create(): OkHttpClient = OkHttpClient()
}
