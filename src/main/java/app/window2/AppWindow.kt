/*
 * Runs an application window's lifecycle around a GL view, a preload task and the shared YoModel
 * managers. Platform lifecycle calls (onStart/onStop, resume/pause, background enter/leave) flip
 * flags that drive location updates, volume and content start or stop. Work that touches the scene
 * is posted to the GL thread, and results that touch the location and landscape managers are
 * posted back to the main thread. The play controller's pause count is kept balanced by
 * requestPause. Landscape and location choices flow through syncLandscape into
 * glSelectLocationAndLandscape, which starts at most one select-location task and one
 * open-landscape task at a time.
 */
package app.window2

import controller.AdController
import controller.LandscapeController
import controller.NavigationController
import controller.PopupController

import debug.DebugPanel

import game.GameView

import gl.GlView

import guide.GuideController

import kotlin.math.abs

import landscape.OpenLandscapeTask

import minigame.MiniGame

import panel.ScrollPanel

import platform.Action
import platform.Platform
import platform.Threads

import log.DebugLogger as ErrorReporter

import rs.core.MpLogger
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.log
import rs.core.severe
import rs.core.task.BackgroundTask as Task
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas

import sensor.AccelerometerController

import sound.SoundManager

import threading.ThreadChecks

import time.TimeUtil

import yo.core.location.LocationDelta
import yo.core.location.LocationInfoEditors
import yo.core.location.LocationManagerDelta
import yo.core.location.LocationUtils
import yo.core.options.GeneralOptions
import yo.core.options.SessionOptions

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.ad.SplashAdDialog
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.moment.MomentController
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.window.edit.EditLandscapeController

/**
 * An application-specific implementation of the application window.
 */
abstract class AppWindow(val clientItem: String) {
    /**
     * Process-wide switches shared by every window; logEnabled gates most lifecycle log lines
     * below.
     */
    companion object {
        @JvmField
        var debugMode = false

        @JvmField
        var logEnabled: Boolean = true
    }

    @JvmField
    val onPreloadStart = Signal<Any?>()
    @JvmField
    val onPreloadProgress = Signal<Any?>()
    @JvmField
    val onPreloadDone = Signal<Any?>()
    @JvmField
    val onPanelChange = Signal<Any?>()
    @JvmField
    val onStarted = Signal<Any?>()
    @JvmField
    val onStopped = Signal<Any?>()
    @JvmField
    val onResumed = Signal<Any?>()
    @JvmField
    val onPaused = Signal<Any?>()
    val onUiModeChange = Signal<Any?>()
    val onClose = Signal<Any?>()
    @JvmField
    val onNativeWindowOpen = Signal<Any?>()
    @JvmField
    val onNativeWindowClose = Signal<Any?>()
    @JvmField
    val onResetToHome = Signal<Any?>()
    @JvmField
    val onInsetsChange = Signal<Any?>()
    @JvmField
    val onContentChange = Signal<Any?>()
    @JvmField
    val onCloudyChange = Signal<Any?>()

    var mode: Int = 1

    /**
     * Must be set on the GL thread. Listeners of onUiModeChange are notified only when the value
     * actually changes.
     */
    var uiMode: UiMode = UiMode.REGULAR
        set(value) {
            glThreadController.checkThread()
            if (field == value) return
            field = value
            onUiModeChange.dispatch()
        }

    @JvmField
    var launchParams: LaunchParams? = null

    lateinit var glView: GlView

    lateinit var soundManager: SoundManager

    var wakeEnabled = false

    /**
     * Becomes true in onPreloadFinish once the preload task succeeded. It gates volume updates and
     * tells destroy() that the controllers and model listeners created there exist.
     */
    var isReady = false
        private set

    /**
     * Set on the GL thread in afterPreload. Until then requestPause only counts pauses instead of
     * applying them, and selection methods fail their check.
     */
    var preloaded = false
        private set

    var soundReady = false

    /**
     * Starts true, so nothing counts as started until onStart() runs.
     */
    var stopped = true
        private set

    /**
     * Starts true, so location updates, sound and the random-landscape listener stay off until
     * resume() runs.
     */
    var paused = true
        private set

    /**
     * Pairs startContent with stopContent; both check it, so a second start or stop without the
     * other throws.
     */
    private var contentStarted = false
    private var inBackground = false

    protected var specialFlag: Boolean = false

    var destroyed: Boolean = false
        private set

    /**
     * Owned by the window: cleared after afterPreload consumes it, or cancelled and cleared in
     * destroy().
     */
    var preloadTask: WindowPreloadTask? = null

    /**
     * Set only by onGlReady(). Until then setInsets, syncLandscape and the screenRotation setter
     * post nothing to the GL thread.
     */
    var glActive: Boolean = false
        private set

    lateinit var glThreadController: ThreadController

    /**
     * The landscape currently being opened. glAtomicSelectLandscape reuses it for the same id or
     * cancels it for another, and its finish callback clears it.
     */
    var openLandscapeTask: OpenLandscapeTask? = null

    /**
     * The location switch in flight. While it is set, locationListener ignores model changes and
     * glSelectLocationAndLandscape defers landscape changes.
     */
    protected var selectLocationTask: SelectLocationTask? = null

    lateinit var stage: Stage

    lateinit var nativeUi: NativeUi

    var adBannerController: AdBannerController? = null
        private set

    lateinit var editLandscapeController: EditLandscapeController

    private var debugPanel: DebugPanel? = null

    /**
     * Built on first access with this window, so they must not be touched during construction
     * before the window's state is ready.
     */
    val landscapeController: LandscapeController by lazy {
        LandscapeController(this)
    }
    val navigationController: NavigationController by lazy {
        NavigationController(this)
    }
    val adController: AdController by lazy {
        AdController(this)
    }

    lateinit var accelerometerController: AccelerometerController

    val popupController: PopupController by lazy {
        createPopupController()
    }
    val weatherController: WeatherController by lazy {
        createWeatherController()
    }

    /**
     * Filled on demand by requireNativePopupAdController(), which builds it once through the
     * abstract factory.
     */
    var nativePopupAdController: NativePopupAdController? = null

    lateinit var gameController: GameController

    private var gameView: GameView? = null

    // Pauses requested before the GL view is preloaded, applied in afterPreload()
    private var pendingPauses = 1

    /**
     * Raised by beforeNativeWindowOpen and lowered by afterNativeWindowClosed. A drop below zero
     * is reported and clamped back to 0.
     */
    var nativeWindowCounter: Int = 0
        private set

    /**
     * Stored on the main thread by setInsets; only the bottom value is forwarded to the main
     * screen.
     */
    var topInset: Int = 0
        private set
    var bottomInset: Int = 0
        private set

    /**
     * A changed rotation re-lays out the scene on the GL thread, but only after GL is active and
     * the view exists and reports ready.
     */
    var screenRotation: Int = 0
        set(value) {
            if (field != value) {
                field = value
                if (glActive) {
                    glThreadController.post {
                        if (this@AppWindow::glView.isInitialized && glView.isReady()) {
                            glView.scene.invalidateLayout()
                        }
                    }
                }
            }
        }

    /**
     * Set when the app returns from a long background stay, and cleared when launch params set a
     * time or date. goLiveIfPending consumes it.
     */
    private var goLivePending = false

    /**
     * Assigned on the main thread by updateCloudy; onCloudyChange fires only on a real change.
     */
    var cloudy: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            onCloudyChange.dispatch()
        }

    lateinit var lastLocationId: String

    /**
     * The paused property is already true here, so the immediate branch never starts updates and
     * resume() does it later. If the manager initializes afterwards, the callback starts updates
     * only if the window has been resumed by then.
     */
    init {
        val locationManager = YoModel.locationManager
        if (locationManager.isInitialized()) {
            if (!paused) {
                startLocationUpdates()
            }
        } else {
            locationManager.onInitialized.add {
                if (!paused) {
                    startLocationUpdates()
                }
            }
        }
    }

    /**
     * Any options change re-evaluates whether the accelerometer should be enabled.
     */
    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateAccelerometer()
        }
    }

    /**
     * Reacts only to id or info changes, and not while a select-location task is running, because
     * that task's finish callback does its own selection. syncLandscape checks for the main
     * thread, so the work hops there and checks destroyed again.
     */
    private val locationListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            if (destroyed) return
            val delta = value.delta as LocationDelta
            if ((delta.isIdChange || delta.isInfoChange) && selectLocationTask == null) {
                Threads.main().post {
                    if (destroyed) return@post
                    syncLandscape(false)
                }
            }
        }
    }

    /**
     * Weather or moment changes can change cloud cover, so the cloudy flag is recomputed.
     */
    private val momentListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateCloudy()
        }
    }

    private val panelListener = object : ScrollPanel.Listener {
        override fun onStateChange(value: Boolean) {
            onPanelStateChange()
        }
    }

    /**
     * Kept as one stored lambda so contains/remove on the random controller's signal find this
     * exact instance.
     */
    private val onRandomLandscapeSwitch: () -> Unit = {
        log(
            "onRandomLandscapeChange(), currentId="
                + YoModel.landscapeManager.randomController.currentId
        )
        syncLandscape(false)
    }

    /**
     * The field is cleared only if it still holds this task; atomicSelectLocation may already have
     * replaced it with a newer one. On success the normalized id is pushed to the location manager
     * on the main thread, and "#home" is passed with true as the second argument.
     */
    private val selectLocationFinishCallback = object : Task.EventListener {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            if (task == selectLocationTask) {
                selectLocationTask = null
            }
            if (!task.isCancelled && task.error == null) {
                glThreadController.renderLoop.requestFrame()
                val locationId = checkNotNull(LocationUtils.normalizeId(task.locationId))
                Threads.main().post {
                    val locationManager = YoModel.locationManager
                    locationManager.selectLocation(locationId, "#home" == locationId)
                    locationManager.apply()
                }
            }
        }
    }

    private val shakeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onShake()")
        }
    }

    /**
     * Main thread only. Releases on the GL thread the one pause that pendingPauses starts with (or
     * that stopContent added), then reactivates the model.
     */
    private fun startContent() {
        Threads.main().checkThread()
        check(!contentStarted)
        contentStarted = true
        if (logEnabled) log("YoWindow.startContent()")
        accelerometerController.setRunning(true)
        onContentStart()
        glThreadController.post {
            if (destroyed) return@post
            glView.scene.landscapeHost.resume()
            requestPause(-1)
            model.setActive(true)
        }
    }

    /**
     * Mirror of startContent. It adds one pause on the GL thread, and onContentStop runs on the
     * main thread right after posting, before the GL work has happened.
     */
    private fun stopContent() {
        Threads.main().checkThread()
        check(contentStarted)
        contentStarted = false
        if (logEnabled) log("YoWindow.stopContent()")
        accelerometerController.setRunning(false)
        glThreadController.post {
            if (destroyed) return@post
            if (logEnabled) log("YoWindow.stopContent(), before requestPause()")
            glView.scene.landscapeHost.pause()
            requestPause(1)
            model.setActive(false)
        }
        onContentStop()
    }

    /**
     * Any landscape manager change re-syncs without marking it as a user action.
     */
    private fun onLandscapeManagerChange() {
        log("onLandscapeManagerChange()")
        syncLandscape(false)
    }

    /**
     * Handles what the landscape organizer returned. A few result codes divert to other screens or
     * edit pages; otherwise it persists the chosen landscape, possibly prompts for a geo binding,
     * and re-syncs. The landscape card's answers come here too (a surprise chosen in it is 14).
     */
    fun onLandscapeOrganizerResult(result: LandscapeOrganizerResult) {
        val landscapeManager = YoModel.landscapeManager
        when (result.resultCode) {
            // Code 14 only plays a surprise on the GL thread and skips all selection saving below.
            14 -> {
                glThreadController.post {
                    if (glThreadController.isDisposed()) return@post
                    glView.scene.landscape.playSurprise(result.surpriseId)
                }
                return
            }
            15 -> openScreen(NativeUi.Screen.Settings)
            16 -> openScreen(NativeUi.Screen.Store)
            // Codes 17 to 19 open an edit page unless an edit is already running, and reopen the
            // organizer when it finishes. They then fall through to the saving logic below.
            17 -> {
                val controller = editLandscapeController
                if (controller.isRunning) return
                controller.editPage(controller.horizonPage, callback = { _, _ -> openLandscapeOrganizer() })
            }
            18 -> {
                val controller = editLandscapeController
                if (controller.isRunning) return
                controller.editPage(controller.panPage, callback = { _, _ -> openLandscapeOrganizer() })
            }
            19 -> {
                val controller = editLandscapeController
                if (controller.isRunning) return
                controller.editPage(controller.skyEdgePage, result.landscapeId) { _, _ -> openLandscapeOrganizer() }
            }
            else -> {
            }
        }
        val locationId = YoModel.locationManager.selectedId
        val selectedLandscapeId = result.selectedLandscapeId
        val currentLandscapeId = landscapeManager.selectedLandscapeId
        val boundLandscapeId = GeoLandscapeBinding.read(locationId)
        // If nothing new was picked, the current selection is saved again so a changed geo binding
        // is still written.
        val landscapeId = selectedLandscapeId ?: currentLandscapeId
        val isHome = locationId == "#home"
        var toPromptBinding = false
        // The binding prompt is considered only for the home location with geolocation enabled.
        if (isHome && YoModel.locationManager.isGeoLocationEnabled()) {
            val isLandscapeChange = selectedLandscapeId != null && currentLandscapeId != selectedLandscapeId
            val isBindingSame = boundLandscapeId == result.geoLandscapeBinding
            val isBindingChange = !isBindingSame
            // The prompt interval is 60000 when MpLogger.rd is set, otherwise 300000, in the units
            // of TimeUtil.now().
            val timeout = if (MpLogger.rd) 60000L else 300000L
            val options = UiOptions
            val bindingPromptTimeout = TimeUtil.now() - options.lastGeoLandscapeBindingRequestTimestamp
            var isBindingTimeout = bindingPromptTimeout > timeout
            // On first use there is no stored timestamp. It is stamped now and no prompt is shown,
            // so the interval starts counting from this result.
            if (TimeUtil.isUndefined(options.lastGeoLandscapeBindingRequestTimestamp)) {
                options.lastGeoLandscapeBindingRequestTimestamp = TimeUtil.now()
                isBindingTimeout = false
            }
            // Example: the last prompt was 400000 ago and the interval is 300000, the user picked
            // a different landscape, and the binding is unchanged, so the prompt is shown.
            if (isLandscapeChange && isBindingSame && isBindingTimeout) {
                toPromptBinding = true
            }
            log(
                "bindingPromptTimeout=$bindingPromptTimeout, isLandscapeChange=$isLandscapeChange, isBindingChange=$isBindingChange"
                    + ", isBindingTimeout=$isBindingTimeout, toPromptBinding=$toPromptBinding"
            )
        }
        saveLandscapeSelection(landscapeId, result.geoLandscapeBinding)
        // Marks that the user has picked a landscape and records native landscapes among the
        // recent ones, using the resolved id.
        if (selectedLandscapeId != null) {
            val resolvedId = landscapeManager.resolveLandscapeId(selectedLandscapeId)
            GeneralOptions.setLandscapeSelected(true)
            if (NativeLandscapeIds.isNative(resolvedId)) {
                GeneralOptions.recentNativeLandscapes.add(resolvedId)
            }
        }
        // A modified landscape is flagged so the next syncLandscape reloads it even though its id
        // has not changed.
        if (result.isLandscapeModified) {
            val info = LandscapeInfoCollection.getOrNull(landscapeId)
            if (info != null) {
                info.isReloadPending = true
            }
        }
        // onLandscapeSelected is skipped while a binding prompt, unlock, creation or another popup
        // is pending.
        if (!toPromptBinding && !result.isLandscapeUnlocked && !result.isLandscapeCreated && popupController.currentPopup == null) {
            onLandscapeSelected()
        }
        // Passes true, so the landscape open is watched as a user action.
        syncLandscape(true)
        // With a prompt shown, afterLandscapeOrganizer runs from the dialog's callback instead of
        // here.
        if (toPromptBinding) {
            val viewModel = GeoLandscapeBindingDialogViewModel(locationId)
            viewModel.selectedId.setValue(result.geoLandscapeBinding)
            nativeUi.openGeoLandscapeBindingDialog(viewModel) { onGeoLandscapeBindingSelected(it) }
            return
        }
        afterLandscapeOrganizer()
    }

    private fun afterLandscapeOrganizer() {
        updateUi()
    }

    /**
     * Ignores deltas that change none of selection, geo, home or info; everything else re-syncs as
     * a user action.
     */
    private fun onLocationManagerChange(e: Event) {
        val delta = (e as DeltaEvent).delta as LocationManagerDelta
        if (!delta.isSelectionChange() && !delta.isGeoChange() && !delta.isHomeChange() && !delta.isInfoChange()) {
            return
        }
        syncLandscape(true)
    }

    /**
     * Paused windows are muted (volume 0) without changing the stored volume option; resume
     * restores it.
     */
    private fun updateVolume() {
        val volume = SoundOptions.volume
        val effectiveVolume = if (paused) 0.0f else volume
        soundManager.setVolume(effectiveVolume)
    }

    private fun stopLocationUpdates() {
        YoModel.locationManager.geoLocationMonitor.stop()
    }

    private fun startLocationUpdates() {
        YoModel.locationManager.geoLocationMonitor.start()
    }

    /**
     * Deferred with postLater so listeners run after the panel state change completes, and not at
     * all once destroyed.
     */
    private fun onPanelStateChange() {
        Threads.main().postLater {
            if (destroyed) return@postLater
            onPanelChange.dispatch()
        }
    }

    /**
     * Stamping the time here makes the next binding prompt wait a full interval.
     */
    private fun onGeoLandscapeBindingSelected(geoLandscapeBinding: String) {
        UiOptions.lastGeoLandscapeBindingRequestTimestamp = TimeUtil.now()
        saveLandscapeSelection(YoModel.landscapeManager.selectedLandscapeId, geoLandscapeBinding)
        afterLandscapeOrganizer()
    }

    /**
     * Runs on the GL thread after a successful preload. It first replays pending pauses onto the
     * play controller: with the initial 1 plus one native window opened during preload,
     * pendingPauses is 2, so two pauses are requested and startContent later releases one.
     */
    private fun afterPreload() {
        val task = checkNotNull(preloadTask)
        if (task.isCancelled) {
            log("YoWindow.afterPreload(), isPreloadCancelled")
            return
        }
        preloaded = true
        glView.onPreloadComplete(task)
        val playController = glView.playController
        val count = pendingPauses
        for (i in 0 until count) {
            playController.requestPause()
        }
        onPreloadGlHook()
        // A time or date of 0 means the launch did not set it. A set value overrides any pending
        // go-live so it is not replaced by live time.
        val params = launchParams
        if (params != null) {
            val moment = model.momentModel.moment
            val time = params.time
            val date = params.date
            if (time != 0L) {
                moment.setTime(time)
                goLivePending = false
            }
            if (date != 0L) {
                moment.setDate(date)
                goLivePending = false
            }
            moment.apply()
        }
        onAfterPreload()
        task.dispose()
        preloadTask = null
        // Model listeners are attached only now, because the model comes from the GL view;
        // destroy() removes them only when preloaded is true.
        model.location.onChange.addListener(locationListener)
        model.momentModel.onChange.addListener(momentListener)
        updateCloudy()
        onPreloadDone.dispatch()
        glThreadController.renderLoop.requestFrame()
        // Landscape sync and content start must run on the main thread; content starts only if
        // onStart already happened.
        Threads.main().post {
            if (destroyed) return@post
            syncLandscape(false)
            if (!stopped && !contentStarted) {
                startContent()
            }
        }
        // A go-live requested while backgrounded waits for onLeaveBackground or resume.
        if (!inBackground) {
            goLiveIfPending()
        }
        installPanelListener()
    }

    /**
     * GL thread. The target location is compared against the location a pending task is switching
     * to, or else the current one. On a mismatch it starts a location switch and returns without
     * touching the landscape.
     */
    private fun glSelectLocationAndLandscape(locationId: String?, landscapeId: String, reloadPending: Boolean, userAction: Boolean) {
        val currentLocationId = model.location.id
        val task = selectLocationTask
        if ((if (task != null) task.locationId else currentLocationId) != locationId) {
            atomicSelectLocation(locationId, userAction)
            return
        }
        // Same location but a switch still in flight: the landscape is left alone until that
        // switch finishes.
        if (selectLocationTask != null) return
        var currentLandscapeId = glView.scene.landscape.info.id
        val openTask = openLandscapeTask
        // A landscape already being opened counts as current, so a repeat request for the same id
        // is skipped.
        if (openTask != null) {
            currentLandscapeId = openTask.landscapeId
            log("Landscape taken from openLandscapeTask(), landscapeId=" + openTask.landscapeId)
        }
        // Ids are compared after normalization; a pending reload bypasses the comparison and
        // forces a reopen.
        if (!reloadPending) {
            if (LandscapeInfo.normalizeId(currentLandscapeId) == LandscapeInfo.normalizeId(landscapeId)) {
                return
            }
        }
        glAtomicSelectLandscape(landscapeId, userAction, true)
    }

    /**
     * Parallax must be on in options and the platform must not be in test mode.
     */
    private fun updateAccelerometer() {
        accelerometerController.setEnabled(GeneralOptions.parallax.isEnabled && !Platform.isTestMode)
    }

    /**
     * Selects "#home" with true as the second argument, applies it, then tells listeners.
     */
    private fun resetToHome() {
        log("resetToHome()")
        val locationManager = YoModel.locationManager
        locationManager.selectLocation("#home", true)
        locationManager.apply()
        onResetToHome.dispatch()
    }

    /**
     * Queued on the renderer because the main screen belongs to the GL UI.
     */
    private fun installPanelListener() {
        glView.renderer.queueAction(object : Action() {
            override fun run() {
                if (destroyed) return
                glView.ui.mainScreen.setPanelListener(panelListener)
            }
        })
    }

    /**
     * The flag is cleared before goLive so a repeat call does nothing.
     */
    private fun goLiveIfPending() {
        if (goLivePending) {
            goLivePending = false
            model.momentController.goLive()
        }
    }

    /**
     * Positive delta adds pauses, negative releases them; delta -1 after preload makes exactly one
     * releasePause call. pendingPauses is updated in every case, so before preload it is the only
     * record and afterPreload replays it.
     */
    private fun requestPause(delta: Int) {
        if (preloaded) {
            val playController = glView.playController
            val count = abs(delta)
            for (i in 0 until count) {
                if (delta > 0) {
                    playController.requestPause()
                } else {
                    playController.releasePause()
                }
            }
        }
        pendingPauses += delta
    }

    protected fun getNativeWindowCount(): Int = nativeWindowCounter

    /**
     * Skipped if the GL thread controller was already disposed when the post runs.
     */
    fun playSurprise(name: String) {
        glThreadController.post {
            if (glThreadController.isDisposed()) return@post
            glView.scene.landscape.playSurprise(name)
        }
    }

    /**
     * Replaces adBannerController with a freshly started one whose enabled state comes from
     * isBannerEnabled().
     */
    open fun startBanner() {
        val controller = AdBannerController(this, createBannerController())
        controller.setEnabled(isBannerEnabled())
        controller.start()
        adBannerController = controller
    }

    fun exit() {
        onExitHook()
    }

    /**
     * Reads through glView, so it throws until glView is assigned.
     */
    val model: WindowModel
        get() = glView.model

    /**
     * Marks GL as active before the subclass hook, so posts made from doGlReady already see
     * glActive.
     */
    fun onGlReady() {
        glActive = true
        doGlReady()
    }

    val momentController: MomentController
        get() = model.momentController

    /**
     * In landscape edit mode the back action goes to the edit controller on the main thread. In
     * regular mode it closes an open overlay, and any other mode throws.
     */
    fun onBackAction() {
        val currentMode = uiMode
        if (currentMode == UiMode.EDIT_LANDSCAPE) {
            Threads.main().post {
                editLandscapeController.onBackAction()
            }
            return
        }
        if (currentMode != UiMode.REGULAR) {
            throw IllegalStateException("Unexpected")
        }
        val overlay = glView.scene.landscapeHost.overlay
        if (overlay.isOpen()) {
            overlay.close()
        }
    }

    /**
     * Dispatches the close and, unless releasePause is false, releases one pause on the GL thread.
     * An underflow is reported and reset to 0 without dispatching or releasing.
     */
    fun afterNativeWindowClosed(releasePause: Boolean = true) {
        val counter = --nativeWindowCounter
        if (logEnabled) log("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=$counter")
        Threads.main().checkThread()
        val current = nativeWindowCounter
        if (current < 0) {
            ErrorReporter.setInt("nativeWindowCounter", current)
            ErrorReporter.report(IllegalStateException("nativeWindowCounter < 0"))
            nativeWindowCounter = 0
            return
        }
        onNativeWindowClose.dispatch()
        if (!releasePause) return
        glThreadController.post {
            if (releasePause) {
                requestPause(-1)
            }
        }
    }

    /**
     * A second call is logged and ignored. The first stops location updates, mutes sound once
     * ready, and detaches the random-landscape listener so it stays off while paused.
     */
    fun pause() {
        if (logEnabled) log("App.pause()")
        if (paused) {
            severe("App.pause(), already paused")
            return
        }
        paused = true
        if (YoModel.locationManager.isInitialized()) {
            stopLocationUpdates()
        }
        if (isReady) {
            updateVolume()
        }
        val randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.contains(onRandomLandscapeSwitch)) {
            randomController.onSwitch.remove(onRandomLandscapeSwitch)
        }
        onPaused.dispatch()
        onPauseHook()
    }

    /**
     * Called when preloading ends. Cancelled, destroyed or failed preloads stop here; failures are
     * reported without setting isReady.
     */
    fun onPreloadFinish() {
        log("YoWindow.afterPreload()")
        val task: Task = checkNotNull(preloadTask)
        if (logEnabled) log("YoWindow.onPreloadFinish()")
        if (task.isCancelled) {
            if (logEnabled) log("YoWindow.onPreloadFinish(), cancelled")
            return
        }
        if (destroyed) return
        val error = task.error
        if (error != null) {
            severe("Preload task finished with an error, error=$error")
            ErrorReporter.setString("error", error.toString())
            ErrorReporter.report(IllegalStateException("Preload task finished with an error"))
            return
        }
        isReady = true
        // These must exist before the manager listeners below are added, because those listeners
        // reach syncLandscape, which reads editLandscapeController.
        editLandscapeController = EditLandscapeController(this)
        accelerometerController = AccelerometerController()
        accelerometerController.onShake.addListener(shakeListener)
        // The accelerometer runs only if the window is already started.
        accelerometerController.setRunning(!stopped)
        gameController = GameController(glView)
        YoModel.locationManager.onChange.add(::onLocationManagerChange)
        YoModel.landscapeManager.onChange.add(::onLandscapeManagerChange)
        YoModel.options.onChange.addListener(optionsListener)
        updateAccelerometer()
        if (stopped && contentStarted) {
            stopContent()
        }
        updateVolume()
        updateUi()
        // afterPreload needs the GL thread; the subclass hook below runs on this thread without
        // waiting for it.
        glThreadController.post {
            if (destroyed) return@post
            afterPreload()
        }
        afterPreloadHook()
        // Opens the debug panel automatically when MpLogger.rd is set in test mode.
        if (MpLogger.rd && Platform.isTestMode) {
            requireDebugPanel().open()
        }
    }

    /**
     * A second call is only logged, and the method still proceeds. After preload it re-syncs the
     * landscape, which can reattach the random listener now that paused is false.
     */
    fun resume() {
        if (logEnabled) log("App.resume()")
        if (!paused) {
            severe("App.resume(), already resumed")
        }
        paused = false
        if (YoModel.locationManager.isInitialized()) {
            startLocationUpdates()
        }
        onResumed.dispatch()
        if (isReady) {
            updateVolume()
        }
        if (preloaded) {
            glThreadController.post {
                goLiveIfPending()
            }
            syncLandscape(false)
        }
        onResumeHook()
    }

    /**
     * The stored time lets onLeaveBackground measure how long the app was away.
     */
    fun onEnterBackground() {
        inBackground = true
        SessionOptions.backgroundTime = TimeUtil.now()
    }

    /**
     * Example: a 90000 gap exceeds 60000 but not 120000, so only go-live is scheduled; a 130000
     * gap also resets to home. The stored time is then set to 0.
     */
    fun onLeaveBackground() {
        inBackground = false
        val now = TimeUtil.now()
        if (!TimeUtil.isUndefined(SessionOptions.backgroundTime)) {
            if (now - SessionOptions.backgroundTime > 120000L) {
                resetToHome()
            }
            if (now - SessionOptions.backgroundTime > 60000L) {
                goLivePending = true
            }
            SessionOptions.backgroundTime = 0L
        }
        if (preloaded) {
            glThreadController.post {
                goLiveIfPending()
            }
        }
    }

    /**
     * Insets are stored even before GL is active; the bottom inset and the dispatch reach the GL
     * side only afterwards.
     */
    fun setInsets(top: Int, bottom: Int) {
        Threads.main().checkThread()
        topInset = top
        bottomInset = bottom
        if (!glActive) return
        glThreadController.post {
            if (this@AppWindow::glView.isInitialized) {
                glView.ui.mainScreen.setBottomInset(bottom)
            }
            onInsetsChange.dispatch()
        }
    }

    /**
     * Main thread. Resolves the landscape for the selected location and hands both ids to the GL
     * thread. Nothing happens in preview or test mode, or before GL is active.
     */
    fun syncLandscape(userAction: Boolean) {
        Threads.main().checkThread()
        if (!Platform.isPreviewMode && !Platform.isTestMode) {
            val locationId = YoModel.locationManager.selectedId
            val landscapeManager = YoModel.landscapeManager
            val locationLandscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
            val randomController = landscapeManager.randomController
            val isListening = randomController.onSwitch.contains(onRandomLandscapeSwitch)
            // Random landscapes subscribe to switches only while not paused; in every other case
            // any existing subscription is removed.
            if (locationLandscapeId == "#random" && !paused) {
                if (!isListening) {
                    randomController.onSwitch.add(onRandomLandscapeSwitch)
                }
                randomController.seeCurrent()
            } else if (isListening) {
                randomController.onSwitch.remove(onRandomLandscapeSwitch)
            }
            var landscapeId = landscapeManager.resolveLandscapeId(locationLandscapeId)
            // While an edit is open, its landscape wins over the location's landscape.
            if (editLandscapeController.isOpen) {
                val openedLandscapeId = editLandscapeController.openedLandscapeId
                if (openedLandscapeId != null) {
                    landscapeId = openedLandscapeId
                }
            }
            val info = LandscapeInfoCollection.getOrNull(landscapeId)
            var reloadPending = false
            // The reload flag is consumed here on the main thread, so a later sync does not reload
            // the same landscape again.
            if (info != null) {
                reloadPending = info.isReloadPending
                if (reloadPending) {
                    info.isReloadPending = false
                }
            }
            if (glActive) {
                glThreadController.post {
                    if (destroyed) return@post
                    glSelectLocationAndLandscape(locationId, landscapeId, reloadPending, userAction)
                }
            }
        }
    }

    /**
     * Resumes a paused preload, and starts content if preload already finished and content is not
     * running.
     */
    fun onStart() {
        if (logEnabled) log("App.onStart()")
        if (!stopped) {
            severe("App.onStart(), already started")
        }
        stopped = false
        onStarted.dispatch()
        preloadTask?.startWindowPreload()
        if (preloaded && !destroyed && !contentStarted) {
            startContent()
        }
    }

    /**
     * Main thread, after preload. It persists the choice for the location's resolved id, then
     * opens the landscape on the GL thread. A null id returns after the preload check.
     */
    fun selectLandscape(landscapeId: String?, userAction: Boolean) {
        ThreadChecks.checkMainThread()
        check(preloaded) { "still preloading" }
        if (landscapeId == null) return
        val location = model.location
        val landscapeManager = YoModel.landscapeManager
        val locationId = checkNotNull(location.resolvedId)
        landscapeManager.selectLandscape(locationId, landscapeId)
        glThreadController.queue(object : Action() {
            override fun run() {
                if (destroyed) return
                glAtomicSelectLandscape(landscapeId, userAction)
            }
        })
    }

    /**
     * Mirror of onStart: pauses preload loading and stops running content.
     */
    fun onStop() {
        if (logEnabled) log("App.onStop()")
        if (stopped) {
            severe("App.onStop(), already stopped")
        }
        stopped = true
        onStopped.dispatch()
        preloadTask?.stopWindowPreload()
        if (preloaded && !destroyed && contentStarted) {
            stopContent()
        }
    }

    /**
     * The counter rises at once on the main thread; the matching pause is applied later on the GL
     * thread unless pause is false.
     */
    fun beforeNativeWindowOpen(pause: Boolean = true) {
        val counter = ++nativeWindowCounter
        if (logEnabled) log("YoWindow.beforeNativeWindowOpen(), nativeWindowCounter=$counter")
        Threads.main().checkThread()
        onNativeWindowOpen.dispatch()
        glThreadController.post {
            if (logEnabled) log("YoWindow.beforeNativeWindowOpen(), before requestPause()")
            if (destroyed) return@post
            if (pause) {
                requestPause(1)
            }
        }
    }

    /**
     * The window's own result handling runs before the caller's callback.
     */
    fun openLandscapeOrganizer(
        landscapeId: String? = null,
        params: Map<String, Any>? = null,
        callback: ((LandscapeOrganizerResult) -> Unit)? = null
    ) {
        nativeUi.openLandscapeOrganizer(landscapeId, params) { result ->
            onLandscapeOrganizerResult(result)
            callback?.invoke(result)
        }
    }

    fun close() {
        onCloseHook()
        onClose.dispatch()
    }

    /**
     * Requests GL disposal first, then sets destroyed, which posted GL and main-thread work checks
     * before running. Listener removals are guarded by preloaded and isReady because those
     * registrations happen only in afterPreload and onPreloadFinish.
     */
    open fun destroy() {
        if (glActive) {
            glThreadController.requestDispose(true)
        }
        destroyed = true
        preloadTask?.cancel()
        preloadTask = null
        selectLocationTask?.cancel()
        selectLocationTask = null
        openLandscapeTask?.cancel()
        openLandscapeTask = null
        adBannerController?.dispose()
        adBannerController = null
        val randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.contains(onRandomLandscapeSwitch)) {
            randomController.onSwitch.remove(onRandomLandscapeSwitch)
        }
        if (preloaded) {
            model.location.onChange.remove(locationListener)
            model.momentModel.onChange.remove(momentListener)
        }
        if (isReady) {
            if (editLandscapeController.isOpen) {
                editLandscapeController.dispose()
            }
            gameView?.dispose()
            gameView = null
            YoModel.locationManager.onChange.removeHandler(::onLocationManagerChange)
            YoModel.landscapeManager.onChange.remove(::onLandscapeManagerChange)
            accelerometerController.onShake.remove(shakeListener)
            accelerometerController.setRunning(false)
            YoModel.options.onChange.remove(optionsListener)
        }
        onDestroyHook()
    }

    /**
     * Reads the weather on the calling thread and assigns the flag on the main thread. Only
     * partlyCloudy, fair and mostlyCloudy count as cloudy.
     */
    fun updateCloudy() {
        if (glThreadController.isDisposed()) return
        val clouds = model.momentModel.weather.current.clouds.value
        val isCloudy = clouds == "partlyCloudy" || clouds == "fair" || clouds == "mostlyCloudy"
        Threads.main().post {
            cloudy = isCloudy
        }
    }

    protected open fun doGlReady() {
    }

    /**
     * Requires preload. The same id already in flight returns that task; a different id cancels
     * it. If the host already shows the id and force is false, it returns null. Otherwise a new
     * task is started, watched by the UI and stored until it finishes.
     */
    fun glAtomicSelectLandscape(landscapeId: String, userAction: Boolean, force: Boolean = false): OpenLandscapeTask? {
        check(preloaded) { "still preloading" }
        val currentTask = openLandscapeTask
        if (currentTask != null) {
            if (currentTask.landscapeId == landscapeId) {
                return currentTask
            }
            currentTask.cancel()
        }
        val landscapeHost = glView.scene.landscapeHost
        if (landscapeHost.landscape.info.id == landscapeId && !force) {
            return null
        }
        val task = OpenLandscapeTask(landscapeHost, landscapeId)
        task.onFinishCallback = object : Task.EventListener {
            // Disposes the task whenever it finishes, including by cancel, and clears the field if
            // it still holds this task.
            override fun onFinish(event: TaskEvent) {
                task.dispose()
                if (openLandscapeTask == task) {
                    openLandscapeTask = null
                }
            }
        }
        task.start()
        glView.ui.watchTask(task, userAction)
        openLandscapeTask = task
        return task
    }

    fun requireNativePopupAdController(): NativePopupAdController {
        var controller = nativePopupAdController
        if (controller == null) {
            controller = createNativePopupAdController()
            nativePopupAdController = controller
        }
        return controller
    }

    fun requireDebugPanel(): DebugPanel {
        var panel = debugPanel
        if (panel == null) {
            panel = DebugPanel(this)
            debugPanel = panel
        }
        return panel
    }

    /**
     * GL thread, after preload. A null id is logged and skipped, and the current id does nothing.
     * Otherwise any previous task is cancelled before the new one is stored, so only one switch is
     * tracked.
     */
    fun atomicSelectLocation(locationId: String?, userAction: Boolean) {
        glThreadController.checkThread()
        check(preloaded) { "still preloading" }
        if (locationId == null) {
            severe("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val location = model.location
        if (location.id == locationId) return
        val landscapeHost = glView.scene.landscapeHost
        val task = SelectLocationTask(location, landscapeHost, locationId)
        selectLocationTask?.cancel()
        selectLocationTask = task
        task.onFinishCallback = selectLocationFinishCallback
        val locationBar = glView.ui.mainScreen.locationBar
        locationBar.startLoading()
        // The location bar selection is applied on the main thread, after loading has been started
        // here.
        Threads.main().post {
            if (destroyed) return@post
            locationBar.selectLocation(locationId)
        }
        task.start()
        glView.ui.watchTask(task, userAction)
    }

    /**
     * Geo locations keep their landscape in GeoLandscapeBinding with the binding value. Other
     * locations write it into their location info, then invalidate and apply the manager so
     * listeners see it.
     */
    fun saveLandscapeSelection(landscapeId: String, geoLandscapeBinding: String?) {
        Threads.main().checkThread()
        val location = model.location
        val locationId = checkNotNull(location.info).id
        if (location.isGeoLocation()) {
            GeoLandscapeBinding.write(locationId, landscapeId, geoLandscapeBinding)
            return
        }
        val locationManager = YoModel.locationManager
        val editor = LocationInfoEditors.create(locationManager.getLocationInfo(locationId))
        editor.setLandscapeId(landscapeId)
        editor.apply()
        locationManager.invalidate()
        locationManager.apply()
    }

    open fun onDestroyHook() {
    }

    protected fun onAfterPreload() {
    }

    /**
     * GL thread; it fails if another game is already running.
     */
    fun openMiniGame() {
        glThreadController.post {
            if (glThreadController.isDisposed()) return@post
            check(gameController.currentGame == null)
            gameController.startGame(MiniGame(glView))
        }
    }

    val isNativeWindowOpen: Boolean
        get() = nativeWindowCounter > 0

    /**
     * The game view is created once and reused. If a game is running, only the item id of the
     * already open game view is updated and nothing new starts.
     */
    fun openGameView(itemId: String?) {
        glThreadController.post {
            if (glThreadController.isDisposed()) return@post
            if (destroyed) return@post
            var view = gameView
            if (gameController.currentGame != null) {
                if (gameController.currentGame == gameView && itemId != null) {
                    checkNotNull(gameView).setItemId(itemId)
                }
                return@post
            }
            if (view == null) {
                view = GameView(glView)
                gameView = view
            }
            if (itemId != null) {
                view.setItemId(itemId)
            }
            gameController.startGame(view)
        }
    }

    /**
     * Only allowed from a zero counter. It sets the saved count and requests that many pauses on
     * the GL thread, so later closes release them one by one.
     */
    fun restoreNativeWindowCounter(counter: Int) {
        val current = nativeWindowCounter
        if (current != 0) {
            ErrorReporter.logInt("myNativeWindowCounter", current)
            throw IllegalStateException("myNativeWindowCounter is not 0")
        }
        nativeWindowCounter = counter
        onNativeWindowOpen.dispatch()
        glThreadController.post {
            log("requesting pause, count=$counter")
            requestPause(counter)
        }
    }

    // Window state and hooks that the platform window (AndroidWindow) and the preload task use.
    val startSignal = Signal<Any?>()
    var cameraSettings: CameraSettings? = null
    var initialLandscapeId: String = YoModel.landscapeManager.selectedLandscapeId
    var viewHeight: Int = 0
    var isOptionsReady: Boolean = true
    var isBackgroundRendering: Boolean = false
    var overlayCount: Int = 0
    var stageObject: Stage? = null
    /** The tutorial atlas, handed over by the preload task. */
    var notifyLandscapeManagerChange: TextureAtlas? = null
    var isPopupAdOpen: Boolean = false
        private set
    val guideController: GuideController by lazy { createGuideController() }
    val isAlive: Boolean
        get() = !destroyed
    val isActive: Boolean
        get() = !stopped && !paused && !destroyed
    val hasSoundManager: Boolean
        get() = this::soundManager.isInitialized
    open val isPortrait: Boolean
        get() = true
    open val shouldHandleBack: Boolean
        get() = false

    val splashAdDialog = SplashAdDialog()

    fun setShowingSplashAd(showing: Boolean) {
        isPopupAdOpen = showing
    }

    /** The stage stops while something covers it, as for a native window. */
    fun suspendStage() = beforeNativeWindowOpen()

    fun restoreStage() = afterNativeWindowClosed()

    abstract fun doCreate()

    protected abstract fun createGuideController(): GuideController

    protected abstract fun createAdHost(): AdHost

    abstract fun applyImageSource(imageSource: WindowImagePicker.ImageSource)

    abstract fun onWindowStart()

    abstract fun onLandscapeLoaded()

    abstract fun notifyLandscapeTrial()

    abstract fun showPopupAd()

    open fun onViewLayout() {
    }

    open fun onResumeLayout() {
    }

    open fun onPause2() {
    }

    open fun onActive() {
    }

    open fun onLeave() {
    }

    open fun onEnter() {
    }

    /** A location to open the window at. */
    class CameraSettings(val locationId: String?)

    /**
     * Called after an organizer result unless a prompt, unlock, creation or popup blocks it.
     */
    abstract fun onLandscapeSelected()

    protected abstract fun afterPreloadHook()

    protected abstract fun onExitHook()

    protected abstract fun createBannerController(): BannerController

    protected abstract fun createPopupController(): PopupController

    protected abstract fun openScreen(screen: NativeUi.Screen)

    protected abstract fun createNativePopupAdController(): NativePopupAdController

    protected abstract fun createWeatherController(): WeatherController

    protected abstract fun onPreloadGlHook()

    /**
     * Called from onPreloadFinish and after each landscape organizer result.
     */
    protected abstract fun updateUi()

    protected abstract fun onCloseHook()

    protected abstract fun onPauseHook()

    protected abstract fun onResumeHook()

    /**
     * Runs on the main thread after the accelerometer starts and before the pause is released on
     * the GL thread.
     */
    protected abstract fun onContentStart()

    /**
     * Runs on the main thread after the pause and deactivation were posted to the GL thread.
     */
    protected abstract fun onContentStop()

    abstract fun isBannerEnabled(): Boolean

    abstract fun isCompactMode(): Boolean

    /**
     * onBackAction handles only these two modes.
     */
    enum class UiMode {
        REGULAR,
        EDIT_LANDSCAPE
    }
}
