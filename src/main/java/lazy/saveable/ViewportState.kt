/*
 * Declares the abstract contract of a scrollable viewport: layout info, a scroll flag, Long-valued
 * start, end, size and offset, and operations to scroll, set a target, pin, invalidate and reset,
 * plus a shared packed maximum constant.
 */
package lazy.saveable

import androidx.compose.ui.layout.LayoutInfo
import unit.IntPair

public abstract class ViewportState {
    abstract val layoutInfo: LayoutInfo

    abstract val canScroll: Boolean

    abstract val start: Long
    abstract val end: Long
    abstract val size: Long
    abstract val offset: Long

    abstract fun scrollBy(delta: Long)

    abstract fun setTarget(target: Long)

    abstract fun scrollTo(target: Long)

    abstract fun setPinned(target: Long, pinned: Boolean)

    abstract fun invalidate()

    abstract fun reset()

    companion object {
        /** Both 32-bit halves set to [Int.MAX_VALUE]. */
        val PACKED_MAX = Int.MAX_VALUE.toLong().let { IntPair((it and 0xffffffffL) or (it shl 32)) }
    }
}
