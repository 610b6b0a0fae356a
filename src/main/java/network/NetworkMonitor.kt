/*
 * Tells whether the device has a network connection, and fires onChange on the main thread when
 * the default network comes or goes. It watches the ConnectivityManager of the current
 * Application from the first isConnected call on.
 */
package network

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import appcore.ApplicationContextAccess
import rs.core.event.SimpleSignal

object NetworkMonitor {
    val onChange = SimpleSignal()

    private var watched: Application? = null

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager().activeNetworkInfo?.isConnected == true

    private fun connectivityManager(): ConnectivityManager {
        val application = checkNotNull(ApplicationContextAccess.application) { "Application is not created" }
        val manager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (watched !== application) {
            watched = application
            val handler = Handler(Looper.getMainLooper())
            manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    handler.post { onChange.dispatch() }
                }

                override fun onLost(network: Network) {
                    handler.post { onChange.dispatch() }
                }
            })
        }
        return manager
    }
}
