/*
 * Stand-in for the dialog that shows a loaded native splash ad: with no ad network nothing is
 * drawn, so the dialog counts the opening and closes at once (onClose runs).
 */
package yo.lib.mp.model.ad

class SplashAdDialog {
    var openCount = 0
        private set

    fun openDialog(onClose: () -> Unit) {
        openCount++
        onClose()
    }
}
