/*
 * Stand-in for the engine's UI container: a display container with a size, an enabled flag and a
 * deferred layout. invalidate() marks the layout stale; validate() runs doLayout() once for it.
 */
package widgets

import rs.lib.mp.pixi.Container

abstract class BaseContainer : Container() {
    abstract val tag: String

    private var layoutWidth = 0f
    private var layoutHeight = 0f
    private var invalid = true

    var isEnabled = true

    /** Enabled here and in every BaseContainer above. */
    val isWorldEnabled: Boolean
        get() {
            if (!isEnabled) return false
            val p = parent
            return p !is BaseContainer || p.isWorldEnabled
        }

    override fun getWidth(): Float = layoutWidth

    override fun getHeight(): Float = layoutHeight

    /** Sets the size; with `invalidate` the layout is marked stale when it changes. */
    fun setSize(width: Float, height: Float, invalidate: Boolean) {
        if (layoutWidth == width && layoutHeight == height) return
        layoutWidth = width
        layoutHeight = height
        if (invalidate) invalidate()
    }

    fun invalidate() {
        invalid = true
    }

    fun validate() {
        if (!invalid) return
        invalid = false
        doLayout()
    }

    protected open fun doLayout() {
    }
}
