/*
 * A HUD panel that the user drags vertically to open or hide, driven by a SwipeController with two
 * states, where state 0 is open. Each controller position change moves the panel and reports a
 * progress from 0 to 1 to the screen. Release and settle events notify the screen and fire the two
 * public signals. Once the controller settles, the HUD visibility option is synced on the main
 * thread. The motion listener added in doInit consumes pointer events that carry more than one
 * pointer.
 */
package app.ui.swipe

import engine.Engine
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.lib.mp.pixi.RsMotionEvent as PointerEvent
import widget.SwipeController
import widget.SwipeEvent
import widget.UiContainer
import yo.core.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor

class SwipeHudPanel(private val screen: Screen) : UiContainer() {
    var onSwipeFinished: Signal<Any?> = Signal()
    var onToggleFinished: Signal<Any?> = Signal()
    private var dragging: Boolean = false
    /**
     * Guards animateShow, so a second call is ignored until the pending state change arrives.
     */
    private var transitioning: Boolean = false
    /**
     * Holds the last value from computeProgress, which is reported to the screen when the
     * controller settles.
     */
    private var progress: Float = 0f
    /**
     * Mirrors whether the controller is attached, so setAttached only attaches or detaches when
     * the value actually changes.
     */
    private var attached = false

    private val swipeStopListener = object : EventListener<SwipeEvent> {
        override fun onEvent(value: SwipeEvent) {
            dragging = true
            // Passes the current progress and whether the release flips the open state relative to
            // isOpen; both go to the screen before the signal fires.
            screen.onHudSwipeReleased(computeProgress(y), value.isFlip() == !isOpen)
            onSwipeFinished.dispatch(null)
        }
    }

    class MotionClampListener : EventListener<PointerEvent> {
        override fun onEvent(event: PointerEvent) {
            if (event.pointerCount() > 1) {
                // multi-pointer gestures are consumed here
                event.setConsumed(true)
            }
        }
    }


    private val positionListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyY(swipeController.position())
        }
    }

    private val stateListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            screen.onHudSwipeSettled(progress)
            // State 0 counts as open, matching isOpen, and the controller's open flag is synced to
            // it.
            val isOpen = swipeController.state() == 0
            swipeController.open = isOpen

            val isVisible = isOpen
            // the HUD option is updated on the main thread
            Engine.mainThread().post {
                if (!isDisposed) {
                    val hud = UiOptions.hud
                    if (hud.isVisible != isVisible) {
                        hud.isVisible = isVisible
                        if (isVisible) {
                            GeneralOptions.setHudShown(true)
                        }
                        else {
                            GeneralOptions.setHudHidden(true)
                            // The hint is shown on hide only in content mode 1 and only while
                            // GeneralOptions reports it unseen.
                            if (screen.content().mode() == 1 && !GeneralOptions.isHudHintSeen()) {
                                screen.content().view().hudHint().show()
                            }
                        }
                    }
                }
            }
            dragging = false
            onToggleFinished.dispatch(null)
        }
    }

    private fun computeProgress(y: Float): Float {
        val range = swipeRange
        // Maps y over 0..-range to progress 1..0. With range 400 and y -100, -(-100)/400 = 0.25,
        // so progress is 0.75. A positive y clamps to progress 1, and a y below -400 clamps to 0.
        val y = (-y / range).coerceAtLeast(0f).coerceAtMost(1f)
        return 1f - y
    }

    private fun applyY(y: Float) {
        // Position updates are ignored while the panel is off stage, and y is floored to whole
        // pixels before progress is derived.
        if (stage == null) return
        this.y = floor(y)
        progress = computeProgress(y)
        screen.onHudProgress(progress)
    }

    lateinit var swipeController: SwipeController
        private set
    private val motionListener = MotionClampListener()

    /**
     * Sets up a vertical controller with two states, a range of 400, no drag or fling threshold, a
     * duration of 200 and no overshoot. The listeners registered here are removed in doDispose.
     */
    init {
        isInteractive = true
        swipeController = SwipeController(this)
        swipeController.setAxis(1)
        swipeController.onRelease().add(swipeStopListener)
        swipeController.onPositionChange.add(positionListener)
        swipeController.onStateChange().add(stateListener)
        swipeController.direction = 1
        swipeController.setStateCount(2)
        swipeController.setRange(400f)
        swipeController.setDragThreshold(0f)
        swipeController.setFlingThreshold(0f)
        swipeController.setAnimationDuration(200)
        swipeController.setOvershoot(false)
    }

    val swipeRange: Float
        get() = swipeController.range()

    val isOpen: Boolean
        get() = swipeController.state() == 0

    val isDragging: Boolean
        get() = dragging

    fun collapse() {
        swipeController.animateToState(1)
    }

    fun setLocked(value: Boolean) {
        // Locking forces state 0 (open) directly rather than through animateToState; unlocking
        // forces state 1.
        swipeController.setState(if (value) 0 else 1)
        swipeController.open = value
    }

    fun animateShow(value: Boolean) {
        // requireStage runs before the transitioning guard, so the panel must be on stage even
        // when the call would be ignored.
        val stage = requireStage()
        val density = stage.displayInfo().density()
        if (transitioning) return
        transitioning = true
        // The one-shot listener clears transitioning and applies the final visibility only after
        // the next state change, so a panel being hidden stays visible while it slides out.
        swipeController.onStateChange().addOnce(object : EventListener<Any?> {
            override fun onEvent(event: Any?) {
                transitioning = false
                visible = value
            }
        })
        if (value) {
            visible = true
            // Showing re-animates to the current state, while hiding slides to -340 scaled by
            // density, e.g. -680 at density 2.
            swipeController.animateToState(swipeController.state())
        } else {
            swipeController.animateTo(-340 * density)
        }
    }

    /**
     * Sets the swipe range and refreshes the controller, if the value differs.
     */
    fun setSwipeRange(value: Float) {
        if (swipeController.range() == value) return

        swipeController.setRange(value)
        swipeController.refresh()
    }

    fun setAttached(value: Boolean) {
        if (this.attached == value) return

        this.attached = value
        if (value) {
            swipeController.attach(this)
        } else {
            swipeController.detach()
        }
    }

    override fun doDispose() {
        onMotion.remove(motionListener)
        swipeController.onRelease().remove(swipeStopListener)
        swipeController.onPositionChange.remove(positionListener)
        swipeController.onStateChange().remove(stateListener)

        setAttached(false)
        super.doDispose()
    }

    override fun doInit() {
        onMotion.add(motionListener)
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        // Only points whose local y is below swipeRange hit the panel; with a range of 400, y 450
        // misses.
        return super.hitTest(x, y) && y < swipeRange
    }
}
