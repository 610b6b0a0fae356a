/*
 * The app clock's modes: frozen (time stands still) and recording (a video capture runs), and
 * whether the app runs in a UI test.
 */
package f5

import platform.Platform

object Clock {
    var isFrozen = false
    var isRecording = false

    val isTestMode: Boolean
        get() = Platform.isTestMode
}
