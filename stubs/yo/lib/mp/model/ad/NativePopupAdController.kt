/*
 * Stand-in for the native popup ad a window can show; dispose() ends it.
 */
package yo.lib.mp.model.ad

open class NativePopupAdController {
    var isDisposed = false
        private set

    open fun dispose() {
        isDisposed = true
    }
}
