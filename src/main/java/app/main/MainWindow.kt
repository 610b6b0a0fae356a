/*
 * The main screen's window: the Android window inside the main fragment. It supplies the window's
 * hooks: its popups, weather actions and screens; after preload it wires the loaded landscape and
 * starts the window and its banner (shown to a free licence); content start and stop resume and
 * pause the stage's view, start and stop the guides, and enter and leave the window (motion and
 * ads: the post-splash ad after leaving, the popup ad on entry); resume lays out its bottom margin.
 * It also holds the tools the overflow menu opens (radar, store shots, video capture) and opens
 * landscape pages (openWindow) in the landscape card.
 */
package app.main

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import app.window.AndroidWindow
import app.window2.NativeUi
import app.window2.WeatherController
import controller.PopupController
import engine.Engine
import permission.PermissionResult
import rs.core.thread.ThreadController
import sound.SoundManager
import yo.activity.guide.AndroidGuideController
import yo.activity.MainFragment
import yo.lib.mp.model.YoModel

class MainWindow(fragment: MainFragment, container: ViewGroup) : AndroidWindow(fragment.requireContext(), container, "main") {
    var displayMode = 0
        private set
    var isWindowReady = false
        private set

    private val radarController = RadarController(this)
    private val storeShotsController = WindowTool(this, "Store shots")
    private val videoCaptureController = WindowTool(this, "Video capture")

    /** The fragment's root view: its bottom margin keeps the window above the bottom inset. */
    override val viewContainer: ViewGroup
        get() = container

    init {
        this.fragment = fragment
        this.container = container
        // The GL thread's stand-in runs on the main looper, one controller a window: disposing a
        // destroyed window's leaves the next window's (after a rotation) running.
        glThreadController = ThreadController(Handler(Looper.getMainLooper()))
        soundManager = SoundManager()
        nativeUi = fragment
    }

    override fun onLandscapeSelected() {
        notifyLandscapeTrial()
    }

    override fun afterPreloadHook() {
        stage = glView.stage()
        onLandscapeLoaded()
        onWindowStart()
        startBanner()
        stageView.surfaceView.refresh()
        notifyWindowReady()
    }

    override fun onExitHook() {
        activity.finish()
    }

    override fun createPopupController(): PopupController = PopupController()

    override fun openScreen(screen: NativeUi.Screen) {
        (fragment as MainFragment).openScreen(screen)
    }

    override fun createWeatherController(): WeatherController = WeatherController(this)

    override fun onPreloadGlHook() {
    }

    override fun updateUi() {
        if (isViewCreated) stageView.surfaceView.refresh()
    }

    override fun onCloseHook() {
    }

    override fun onPauseHook() {
        onPause2()
    }

    override fun onResumeHook() {
        if (isReady) onActive()
        onResumeLayout()
    }

    override fun onContentStart() {
        stageView.surfaceView.refresh()
        (guideController as AndroidGuideController).start()
        onEnter()
        showPopupAd()
    }

    override fun onContentStop() {
        (guideController as AndroidGuideController).stop()
        onLeave()
    }

    override fun isBannerEnabled(): Boolean = YoModel.licenseManager.areAdsEnabled

    override fun isCompactMode(): Boolean = !isPortrait

    override fun onDisplayModeChanged(mode: Int) {
        displayMode = mode
    }

    override fun onPermissionsResult(permissions: Array<out String>, result: PermissionResult) {
    }

    override fun onWindowReady() {
        isWindowReady = true
    }

    /** The queue of the thread the window's UI runs on. */
    fun mainThreadQueue(): ThreadController = Engine.mainThread()

    fun getRadarController(): RadarController = radarController

    fun getStoreShotsController(): WindowTool = storeShotsController

    fun getVideoCaptureController(): WindowTool = videoCaptureController

    /** Opens a landscape page in the landscape card, with the extras the caller hands. */
    fun openWindow(url: String, params: Map<String?, Any?>) {
        (fragment as MainFragment).landscapeCardController.openUrl(url, params)
    }
}
