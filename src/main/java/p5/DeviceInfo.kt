/*
 * The device the app runs on: its model and its device name.
 */
package p5

import android.os.Build

object DeviceInfo {
    val model: String
        get() = Build.MODEL

    fun deviceName(): String = Build.DEVICE
}
