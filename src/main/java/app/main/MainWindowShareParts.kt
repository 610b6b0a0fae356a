/*
 * What the share flow reads from the main window: the current place and its weather state, the
 * selected landscape (the one the stage shows), the stage host that renders a screenshot frame,
 * the screenshot exporter (JPEG files served by the app's file provider) and the loader, which
 * runs an action once the window has preloaded.
 */
package app.main

import O7.WeatherState
import yo.app.view.AndroidGlView
import yo.core.location.LocationInfo
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.window.ExportScreenshotFileTask

fun MainWindow.currentPlaces(): CurrentPlaces = CurrentPlaces(this)

fun MainWindow.model(): WindowLandscapes = WindowLandscapes(this)

fun MainWindow.host(): StageHost = StageHost(stageView)

fun MainWindow.exporter(): ScreenshotExporter = ScreenshotExporter(stageView)

fun MainWindow.loader(): WindowLoader = WindowLoader(this)

class CurrentPlaces(private val window: MainWindow) {
    fun current(): Place = Place(window.model.location.info)

    fun weatherState(): WeatherState = WeatherState.create(window.model)

    class Place(private val info: LocationInfo?) {
        fun info(): LocationInfo? = info
    }
}

/** The landscape model, its set and its selection all come down to the landscape the stage shows. */
class WindowLandscapes(private val window: MainWindow) {
    fun landscapeModel(): WindowLandscapes = this

    fun landscapeSet(): WindowLandscapes = this

    val landscape: WindowLandscapes
        get() = this

    fun selected(): WindowLandscapes = this

    val mainInfo: LandscapeInfo
        get() = window.glView.scene.landscape.info
}

/** The stage's swipe panels and its frame renderer. */
class StageHost(private val view: AndroidGlView) {
    fun swipeController(): SwipeController = SwipeController()

    fun renderer(): Renderer = Renderer(view)

    /** This build's stage has no swipe panels, so a screenshot mode has nothing to lay out. */
    class SwipeController {
        fun setMode(value: Int) {
        }

        fun prepare() {
        }
    }

    class Renderer(private val view: AndroidGlView) {
        fun render() = view.surfaceView.refresh()
    }
}

class ScreenshotExporter(private val view: AndroidGlView) {
    fun createTask(path: String, mode: Int, paint: () -> Unit): ExportScreenshotFileTask =
        ExportScreenshotFileTask(view, path, mode, FILE_PROVIDER_AUTHORITY, paint)

    companion object {
        const val FILE_PROVIDER_AUTHORITY = "yo.app.fileprovider"
    }
}

class WindowLoader(private val window: MainWindow) {
    fun runWhenReady(action: () -> Unit) {
        if (window.preloaded) action() else window.onPreloadDone.once { action() }
    }
}
