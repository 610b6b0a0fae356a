/*
 * The device's screen class: wide means a tablet-sized screen (smallest width of 600 dp or more).
 */
package p5

import android.content.res.Resources

class DeviceProfile private constructor() {
    fun isWide(): Boolean = Resources.getSystem().configuration.smallestScreenWidthDp >= 600

    companion object {
        val instance = DeviceProfile()
    }
}
