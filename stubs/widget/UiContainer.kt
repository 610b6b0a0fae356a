/*
 * Stand-in for the engine's interactive UI container: a display container with a size that runs
 * doInit() when it is first placed in a parent and doDispose() when disposed; hitTest() is true
 * inside its visible bounds.
 */
package widget

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObjectContainer

open class UiContainer : Container() {
    private var initialized = false
    private var boxWidth = 0f
    private var boxHeight = 0f

    /** isVisible under the name the engine's Kotlin callers use. */
    var visible: Boolean
        @JvmName("visibleValue") get() = isVisible
        @JvmName("assignVisible") set(value) {
            isVisible = value
        }

    override fun getWidth(): Float = boxWidth

    override fun getHeight(): Float = boxHeight

    fun setSize(width: Float, height: Float) {
        boxWidth = width
        boxHeight = height
    }

    override fun setParent(value: DisplayObjectContainer?) {
        super.setParent(value)
        if (value != null && !initialized) {
            initialized = true
            doInit()
        }
    }

    override fun dispose() {
        if (isDisposed) return
        doDispose()
        super.dispose()
    }

    open fun hitTest(x: Float, y: Float): Boolean = isVisible && x >= 0f && y >= 0f && x < width && y < height

    protected open fun doInit() {
    }

    protected open fun doDispose() {
    }
}
