/*
 * The device the app runs on: its model and its device name, whether it is a TV (television UI
 * mode), and whether it can show the temperature notification (a status bar, so not a TV, and
 * Android 8 or later, whose per-app notification settings the guide sends the user to).
 */
package p5

import android.content.res.Configuration
import android.os.Build
import platform.AppContext

object DeviceInfo {
    val model: String
        get() = Build.MODEL

    fun deviceName(): String = Build.DEVICE

    fun isTv(): Boolean {
        val uiMode = AppContext.getContext().resources.configuration.uiMode
        return uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
    }

    fun isSupportedDevice(): Boolean = !isTv()

    fun isSupportedOs(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
