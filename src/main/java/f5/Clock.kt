/*
 * The app clock's modes: frozen (time stands still) and recording (a video capture runs), whether
 * the app runs in a UI test or as a demo, and the debug switches that hold the landscape's actors
 * and show world coordinates under the pointer.
 */
package f5

import platform.Platform
import rs.core.event.ObservableValue

object Clock {
    var isFrozen = false
    var isRecording = false

    var isDemoMode = false
    val ignoreActors = ObservableValue(false)
    val showCoordinatesTooltip = ObservableValue(false)

    val isTestMode: Boolean
        get() = Platform.isTestMode
}
