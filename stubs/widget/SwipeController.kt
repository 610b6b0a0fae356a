/*
 * Stand-in for the engine's swipe controller: drags a view along one axis between evenly spaced
 * states (state i at -i * range * direction). While attached it follows the view's pointer motion
 * (consumed events are skipped): a press starts a drag, moves shift the position (clamped to the
 * states' span), a release reports a SwipeEvent and settles at the nearest state. Settling and
 * animateTo move at once (no frames run here) and then report the state change. Positions go out
 * through onPositionChange.
 */
package widget

import rs.core.event.EventListener
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import kotlin.math.roundToInt

class SwipeController(private var view: DisplayObjectContainer) {
    val onPositionChange = Signal<Any?>()
    private val onRelease = Signal<SwipeEvent>()
    private val onStateChange = Signal<Any?>()
    var direction = 1
    var open = false
    private var axis = 0
    private var stateCount = 1
    private var range = 0f
    private var position = 0f
    private var state = 0
    private var dragStart: Float? = null
    private var dragStartPosition = 0f
    private var dragStartState = 0
    private var attached: DisplayObjectContainer? = null

    private val motionListener = EventListener<RsMotionEvent> { onMotion(it) }

    fun onRelease(): Signal<SwipeEvent> = onRelease

    fun onStateChange(): Signal<Any?> = onStateChange

    fun setAxis(value: Int) {
        axis = value
    }

    fun setStateCount(value: Int) {
        stateCount = value
    }

    fun setRange(value: Float) {
        range = value
    }

    fun range(): Float = range

    fun setDragThreshold(value: Float) {
    }

    fun setFlingThreshold(value: Float) {
    }

    fun setAnimationDuration(ms: Int) {
    }

    fun setOvershoot(value: Boolean) {
    }

    fun position(): Float = position

    fun state(): Int = state

    /** Puts the view at a state without reporting a state change. */
    fun setState(value: Int) {
        state = value
        moveTo(positionOf(value))
    }

    fun refresh() {
        moveTo(positionOf(state))
    }

    fun animateToState(value: Int) {
        state = value
        moveTo(positionOf(value))
        onStateChange.dispatch(null)
    }

    fun animateTo(value: Float) {
        moveTo(value)
        onStateChange.dispatch(null)
    }

    fun attach(target: DisplayObjectContainer) {
        detach()
        view = target
        attached = target
        target.onMotion.add(motionListener)
    }

    fun detach() {
        attached?.onMotion?.remove(motionListener)
        attached = null
        dragStart = null
    }

    private fun positionOf(state: Int): Float = -state * range * direction

    private fun moveTo(value: Float) {
        position = value
        onPositionChange.dispatch(null)
    }

    private fun onMotion(e: RsMotionEvent) {
        if (e.consumed) return
        val at = if (axis == 1) e.y else e.x
        val start = dragStart
        when {
            e.isDown -> {
                dragStart = at
                dragStartPosition = position
                dragStartState = state
            }
            start == null -> return
            e.isMove -> {
                val low = minOf(positionOf(0), positionOf(stateCount - 1))
                val high = maxOf(positionOf(0), positionOf(stateCount - 1))
                moveTo((dragStartPosition + at - start).coerceIn(low, high))
            }
            else -> {
                dragStart = null
                val target = if (range == 0f) state else (-position / (range * direction)).roundToInt().coerceIn(0, stateCount - 1)
                onRelease.dispatch(SwipeEvent(target != dragStartState))
                animateToState(target)
            }
        }
    }
}
