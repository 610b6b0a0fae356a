/*
 * Stand-in for the app's GL root (the stage root a window shows): its renderer and stage, the wait
 * screen attached while it preloads, the scene with the landscape host, the GL UI (main screen
 * with the HUD panel on the stage, location bar, task watching, alarm button), the play controller's pause count, and the window
 * model. onPreloadComplete puts the preloaded landscape into the host and hides the wait screen.
 * Each frame of the renderer ticks the shown landscape while it plays and no pause is requested;
 * dispose() ends the frames and disposes the shown landscape. Nothing is drawn.
 */
package gl

import app.ui.swipe.Screen
import app.ui.swipe.SwipeHudPanel
import app.window2.WindowModel
import app.window2.WindowPreloadTask
import ia.WaitScreenController
import o9.LandscapeView2
import yo.lib.mp.gl.landscape.context.LandscapeContext
import panel.ScrollPanel
import rs.core.task.BackgroundTask
import rs.lib.mp.pixi.Stage
import yo.lib.gl.GlRenderer
import yo.lib.mp.model.options.UiOptions

class GlView(val renderer: GlRenderer, val model: WindowModel) {
    private val stage = Stage(renderer)
    private var waitScreen: WaitScreenController? = null
    private var initialized = false
    private var ready = false
    val scene = Scene()
    val ui = Ui(stage)
    val playController = PlayController()
    val resourceLoader = Any()

    init {
        renderer.ticker.onTick.add { if (playController.isPlaying) scene.landscapeHost.tick(it) }
    }

    fun dispose() {
        renderer.dispose()
        scene.landscapeHost.dispose()
    }

    fun init() {
        initialized = true
    }

    fun stage(): Stage = stage

    fun attachController(controller: WaitScreenController) {
        waitScreen = controller
    }

    fun waitScreenController(): WaitScreenController = checkNotNull(waitScreen) { "no wait screen" }

    fun isReady(): Boolean = initialized && ready

    fun onPreloadComplete(task: WindowPreloadTask) {
        scene.landscapeHost.context = task.landscapeContext
        scene.landscapeHost.landscape = task.landscape
        waitScreen?.waitView?.setVisible(false)
        ready = true
    }

    class Scene {
        val landscapeHost = LandscapeHost()
        var layoutCount = 0
            private set

        val landscape: LandscapeView2
            get() = landscapeHost.landscape

        fun invalidateLayout() {
            layoutCount++
        }
    }

    /** Holds the shown landscape, which plays while the window's content runs and is paused while it is stopped. */
    class LandscapeHost {
        private var shown: LandscapeView2? = null
        var landscape: LandscapeView2
            get() = checkNotNull(shown) { "no landscape" }
            set(value) {
                shown = value
                value.setPlay(!isPaused)
            }
        /** The context the landscapes open with; set after preload. */
        var context: LandscapeContext? = null
        val overlay = Overlay()
        var isPaused = true
            private set

        fun resume() {
            isPaused = false
            shown?.setPlay(true)
        }

        fun pause() {
            isPaused = true
            shown?.setPlay(false)
        }

        fun tick(delta: Long) {
            if (!isPaused) shown?.tick(delta)
        }

        fun dispose() {
            shown?.takeIf { !it.isDisposed }?.dispose()
        }
    }

    class Overlay {
        private var open = false

        fun isOpen(): Boolean = open

        fun open() {
            open = true
        }

        fun close() {
            open = false
        }
    }

    class PlayController {
        var pauseCount = 0
            private set

        val isPlaying: Boolean
            get() = pauseCount == 0

        fun requestPause() {
            pauseCount++
        }

        fun releasePause() {
            check(pauseCount > 0) { "releasePause() without a pause" }
            pauseCount--
        }
    }

    class Ui(stage: Stage) {
        val mainScreen = MainScreen(stage)
        val alarmButton = Button()
        val watchedTasks = ArrayList<BackgroundTask>()
        private var landscapeSelected: ((String, Boolean) -> Unit)? = null

        fun watchTask(task: BackgroundTask, userAction: Boolean) {
            watchedTasks.add(task)
        }

        fun setOnLandscapeSelected(callback: (String, Boolean) -> Unit) {
            landscapeSelected = callback
        }

        /** The landscape card's selection, with whether a trial starts. */
        fun selectLandscape(landscapeId: String, trial: Boolean) {
            landscapeSelected?.invoke(landscapeId, trial)
        }
    }

    /**
     * The main screen: the HUD panel on the stage (shown or hidden as the HUD option says, dragged
     * by the user), the HUD's last progress, and the hint the panel shows on the first hide.
     */
    class MainScreen(stage: Stage) : Screen, Screen.Content, Screen.View, Screen.Hint {
        val locationBar = LocationBar()
        val hud = SwipeHudPanel(this)
        var hudProgress = 1f
            private set
        var isHudHintShown = false
            private set

        init {
            stage.addChild(hud)
            if (!UiOptions.hud.isVisible) hud.swipeController.setState(1)
            hud.setAttached(true)
        }

        override fun onHudProgress(progress: Float) {
            hudProgress = progress
        }

        override fun onHudSwipeReleased(progress: Float, flip: Boolean) {
            hudProgress = progress
        }

        override fun onHudSwipeSettled(progress: Float) {
            hudProgress = progress
        }

        override fun content(): Screen.Content = this

        override fun mode(): Int = 1

        override fun view(): Screen.View = this

        override fun hudHint(): Screen.Hint = this

        override fun show() {
            isHudHintShown = true
        }

        var panelListener: ScrollPanel.Listener? = null
            private set
        var bottomInset = 0
            private set

        fun setPanelListener(listener: ScrollPanel.Listener) {
            panelListener = listener
        }

        fun setBottomInset(value: Int) {
            bottomInset = value
        }
    }

    class LocationBar {
        var isLoading = false
            private set
        var locationId: String? = null
            private set

        fun startLoading() {
            isLoading = true
        }

        fun selectLocation(id: String) {
            locationId = id
            isLoading = false
        }
    }

    class Button {
        private var onClick: (() -> Unit)? = null

        fun setOnClick(action: () -> Unit) {
            onClick = action
        }

        fun click() {
            onClick?.invoke()
        }
    }
}
