/*
 * Drives a window's startup as a task group: after the model load finishes it resolves a starting
 * location, either from camera settings, from the stored current location or through
 * first-location detection, and then resolves a landscape id for it. Separately, setupStage builds
 * the GL root, the stage, the wait screen and glPreloadTask, which holds the stage resources, the
 * UI atlas task and a wait task. That wait task is marked done only after location selection has
 * requested the landscape load. The two sides meet in onLocationKnown, which is called either by
 * setupStage, when the location is already resolved, or by loadLocation's post to the GL thread,
 * when the surface already exists. A finished landscape load completes mainLoadLandscapeTask on
 * the main thread, and a StuckTimer records diagnostic state if startup takes too long.
 */
package app.window2

import L7.GeoLocationRequestTask
import yo.core.location.LocationInfo
import L7.LocationInfoLoadTask
import L7.LocationInfoRequest
import yo.core.location.LocationManager
import yo.core.location.LocationUtils
import T9.RenderStageTask
import T9.UiAtlasTasks
import a9.Startup
import gl.GlView as GlRoot
import f5.Clock
import engine.Engine as Counts
import platform.Action as PreloadRunnable
import ia.WaitScreenController
import j6.TaskQueue
import yo.lib.mp.gl.landscape.context.LandscapeContext
import analytics.Analytics
import log.DebugLogger
import o9.LandscapeLoadTask
import o9.LandscapeLoaderFactory
import o9.LandscapeView2
import p5.DeviceInfo
import time.ClockUtils
import q5.StuckTimer
import rs.core.log
import rs.core.MpLogger
import rs.core.severe
import rs.core.event.ValueListener
import rs.core.task.BackgroundTask
import rs.core.task.LoadTaskWrapper
import rs.core.task.TaskEvent
import rs.core.task.CompositeTask as TaskGroup
import rs.core.task.WaitTask
import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.UiAtlasTask
import yo.core.options.LocationOptions
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions

/**
 * Subclasses supply the location-info task used when no home is fixed and the GL root built in
 * setupStage; the rest of the startup sequencing is shared here.
 */
abstract class WindowPreloadTask(win: AppWindow) : TaskGroup() {
    val window: AppWindow = win

    /**
     * Optional hook, invoked once in setupStage right after the landscape context has its UI atlas
     * and egg-hunt model; it has no effect unless it is set before setupStage runs.
     */
    private var contextInitializer: ((LandscapeContext) -> Unit)? = null

    lateinit var uiAtlasTask: UiAtlasTask
    lateinit var locationId: String
    /**
     * Set by loadLocation, so that setupStage can call onLocationKnown itself when the location
     * was resolved before the stage existed.
     */
    private var locationResolved = false
    lateinit var landscapeContext: LandscapeContext
    /**
     * Ensures the location is requested only once, even when both setupStage and the GL-thread
     * post from loadLocation reach onLocationKnown.
     */
    private var locationKnownHandled = false
    /**
     * Replaced by a new watcher on every loadLocation call and completed by LandscapeLoadListener.
     */
    protected lateinit var mainLoadLandscapeTask: WaitTask

    lateinit var landscapeId: String
    private var currentLandscapeTask: LandscapeLoadTask? = null
    /**
     * Throws IllegalStateException until requestLandscapeLoad has created a landscape task.
     */
    val landscape: LandscapeView2
        get() = checkNotNull(currentLandscapeTask).landscape

    /**
     * Runs initGl only when the UI atlas load ended without cancellation or error and this group
     * has not finished; otherwise GL setup is skipped and only logged.
     */
    private val uiLoadFinishListener = object : BackgroundTask.EventListener {
        override fun onFinish(event: TaskEvent) {
            val task = event.task
            if (this@WindowPreloadTask.isFinished || task.isCancelled || task.error != null) {
                log("glOnUiLoadFinish() skipped")
                return
            }
            this@WindowPreloadTask.initGl()
        }
    }

    /**
     * Removes itself on the first event, so it reacts once per task. On cancellation or error it
     * falls back to the manager's current location id; on success the loaded info's id is made
     * current first and then loaded.
     */
    private val locationLoadListener = object : ValueListener<TaskEvent>() {
        override fun onEvent(value: TaskEvent) {
            val task = value.task as LocationInfoLoadTask
            val lm = YoModel.locationManager
            task.onFinishSignal.removeListener(this)
            if (task.isCancelled || task.error != null) {
                val locationId = lm.currentLocationId()
                loadLocation(locationId)
                return
            }
            val locationInfo = checkNotNull(task.locationInfo)

            val locationId = locationInfo.id
            lm.setCurrent(locationId)
            loadLocation(locationId)
        }
    }

    /**
     * The provider is reset before anything else, so it is reset even for a cancelled request, and
     * a cancelled request stops there. Otherwise geo-location stays enabled unless it was denied,
     * the change is committed, and the detected info, possibly null, goes to handleFirstLocation.
     */
    private val geoLocationListener = object : ValueListener<TaskEvent>() {
        override fun onEvent(value: TaskEvent) {
            val lm = YoModel.locationManager
            lm.geoLocationProvider().reset()
            val task = value.task as GeoLocationRequestTask
            if (task.isCancelled) {
                return
            }
            log("onGeoLocationAutoDetectFinish(), locationManager.isGeoLocationAvailable=" + lm.isGeoLocationAvailable() + ", locationManager.fixedHome=" + lm.fixedHome() + ", locationInfo...\n" + task.locationInfo)
            lm.setGeoLocationEnabled(!lm.isGeoLocationDenied())
            lm.commit()
            handleFirstLocation(task.locationInfo)
        }
    }

    /**
     * When true, startWindowPreload leaves the launch timer alone.
     */
    protected var windowStarted: Boolean = false
    /**
     * Started in setupStage and marked done at the end of finishLocationSelection, so it stays
     * incomplete until the landscape load has been added to glPreloadTask.
     */
    private lateinit var glLocationSelectedTask: WaitTask

    /**
     * Holds the GL loading children; must be running when a landscape load task is added.
     */
    private lateinit var glPreloadTask: TaskGroup

    /**
     * Created in doInit; the methods that start or stop it assume doInit has already run.
     */
    lateinit var launchStuckTimer: StuckTimer

    protected abstract fun createLocationInfoTask(): BackgroundTask?

    protected abstract fun createLandscapeTask(landscapeId: String): GlRoot

    /**
     * The timer is stopped only when the group was started; after that the window is told that
     * preload ended, whatever the outcome.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        log("PreloadTask.doFinish()")
        if (isStarted) {
            launchStuckTimer.stop()
        }
        window.onPreloadFinish()
    }

    override fun doInit() {
        super.doInit()
        log("YoWindowPreloadTask.doInit(), role=" + window.mode)
        // The timeout is 60000 ms, reduced to 25000 ms when MpLogger.rd is set.
        var timeoutMs: Long = 60000
        if (MpLogger.rd) {
            timeoutMs = 25000
        }
        val timer = StuckTimer(timeoutMs, 1)
        val self = this@WindowPreloadTask

        // Fires at most once because the listener removes itself. It records the group, each
        // child, the GL surface, glPreloadTask and the current landscape task in DebugLogger, then
        // logs an exception that states the timeout in seconds, e.g. 60000 / 1000 = 60. Some
        // device models and test mode skip the report entirely.
        timer.timeoutEvent.addListener(object : ValueListener<StuckTimer>() {
            override fun onEvent(value: StuckTimer) {
                log("YoWindowPreloadTask=" + self + ", .isFinished=" + self.isFinished)
                timer.timeoutEvent.removeListener(this)
                if ("TrendMicro" == DeviceInfo.model || "vivo X9" == DeviceInfo.deviceName() || Clock.isTestMode) return
                self.children.forEachIndexed { index, child ->
                    DebugLogger.setString("preloadTask.child($index)", child.toString())
                }
                DebugLogger.setString("preloadTask", self.toString())
                DebugLogger.setBoolean("preloadTask.isDisposed", self.isDisposed)
                DebugLogger.setBoolean("preloadTask.isStarted", self.isStarted)
                DebugLogger.setBoolean("preloadTask.isFinished", self.isFinished)
                DebugLogger.setBoolean("preloadTask.isCancelled", self.isCancelled)
                DebugLogger.setString("preloadTask.error", self.error?.toString())
                DebugLogger.setBoolean("win.isGlSurfaceCreated", self.window.glActive)
                // glPreloadTask exists only after setupStage, which may not have run when the
                // timeout fires.
                if (this@WindowPreloadTask::glPreloadTask.isInitialized) {
                    DebugLogger.setBoolean("glPreloadTask.isRunning", self.glPreloadTask.isRunning)
                }
                val landscapeTask = self.currentLandscapeTask
                DebugLogger.setBoolean("landscapeTask.isRunning", landscapeTask != null && landscapeTask.isRunning)
                val exception = IllegalStateException("Launch stuck for " + timeoutMs / 1000 + " seconds")
                DebugLogger.logException(exception)
            }
        })

        // The timer is scheduled only while the window is running; otherwise startWindowPreload or
        // handleFirstLocation starts it later.
        if (!this.window.stopped) timer.schedule()
        this.launchStuckTimer = timer

        // The model load is the first child, and its finish callback starts location resolution,
        // so nothing location-related runs before the model is loaded.
        val loadLocationTask = LoadTaskWrapper(YoModel.loadTask)
        loadLocationTask.setOnFinishCallbackFun {
            this@WindowPreloadTask.onModelLoaded()
        }
        this@WindowPreloadTask.add(loadLocationTask)
    }

    /**
     * window.isWakeEnabled marks that preload already started for this window; a repeated start is
     * logged as an exception and returns, although super.doStart() has already run.
     */
    override fun doStart() {
        super.doStart()
        if (AppWindow.logEnabled) {
            log("Window.preload(), role=" + window.mode)
        }
        if (window.wakeEnabled) {
            DebugLogger.logException(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        window.wakeEnabled = true
    }

    /**
     * Throws if the location state has no resolved info. The nav button is enabled only when the
     * option flag, locationAllowed, the window mode and the clock state all permit it.
     */
    private fun finishLocationSelection() {
        val state = window.model
        if (state.location.info == null) {
            throw RuntimeException("LocationInfo is null, locationId=" + state.location.id + ", resolvedLocationId=" + state.location.resolvedId)
        }
        val role = window.mode
        landscapeContext.navButton.isEnabled = landscapeContext.liveOptions.options.isEnabled(4)
                && landscapeContext.locationAllowed
                && role != 3
                && role != 2
                && !Clock.isFrozen
                && !Clock.isRecording

        if (NativeLandscapeIds.isNative(landscapeId) && landscapeContext.landscapeIndex.findLandscape(landscapeId) == null) {
            // Prevent native landscape which is absent in landscape index to be loaded.
            landscapeId = YoModel.landscapeManager.defaultLandscapeId
        }
        // This runs before glLocationSelectedTask.done(), so glPreloadTask is still running when
        // requestLandscapeLoad checks it.
        requestLandscapeLoad(landscapeId, false)

        glLocationSelectedTask.done()
    }

    /**
     * Ignored after the group has finished; a repeated call is logged as an exception. The
     * location view exists only if initGl has already run, hence the null-safe call.
     */
    private fun onLocationKnown() {
        if (isFinished) {
            return
        }
        if (this.locationKnownHandled) {
            DebugLogger.logException(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        this.locationKnownHandled = true

        val waitScreen = window.glView.waitScreenController().waitView
        waitScreen.locationView?.setLocationId(locationId)
        // The callback continues to finishLocationSelection only if preload has not finished in
        // the meantime.
        window.model.location.requestLocation(locationId) {
            if (!isFinished) {
                this.finishLocationSelection()
            }
        }
    }

    /**
     * Called right after initial location resolution has begun; the default does nothing.
     */
    protected open fun onWakeDone() {
    }

    /**
     * Finishes GL setup once the UI atlas is loaded.
     */
    private fun initGl() {
        val glView = window.glView
        val waitScreen = glView.waitScreenController().waitView
        // A cancelled atlas load returns before the stage receives any UI textures.
        if (this.uiAtlasTask.isCancelled) {
            return
        }
        val uiAtlas = this.uiAtlasTask.resultAtlas
        val stage = glView.stage()
        stage.texturesFromUiAtlas = uiAtlas
        taskQueue.stage(RenderStageTask(taskQueue, glView.resourceLoader))
        val locationView = waitScreen.createLocationView()
        // locationId is set only by loadLocation, which may not have run yet; in that case
        // onLocationKnown sets it later.
        if (this::locationId.isInitialized) locationView.setLocationId(locationId)
        waitScreen.locationView = locationView
        val main = checkNotNull(Counts.findMainThread())
        main.queue().clear()
        stage.color = 0
        MpLogger.rd
        // Posted to the renderer and then passed on to the main thread: if the window options are
        // not ready yet, the GL loop is paused.
        glView.renderer.post(object : PreloadRunnable() {
            override fun run() {
                Counts.mainThread().postLater {
                    if (!window.isOptionsReady) {
                        window.glThreadController.renderLoop.pause()
                    }
                }
            }
        })
    }

    private fun onModelLoaded() {
        resolveInitialLocation()
        onWakeDone()
    }

    /**
     * Queues a WindowWaitTask on the stage's task queue before the atlas group is built. The
     * tutorial atlas belongs to the group, and only a successful tutorial load hands its atlas to
     * the window.
     */
    private fun createUiAtlasTask(): UiAtlasTask {
        taskQueue.add(WindowWaitTask(window))
        val renderer = window.glView.renderer
        val uiAtlasTasks = UiAtlasTasks.create(renderer)
        uiAtlasTasks.name = "App.uiLoadTask"

        val tutorialAtlasTask = AtlasLoadTask(renderer, "ui/tutorial", 2)
        tutorialAtlasTask.setOnFinishCallbackFun {
            if (tutorialAtlasTask.isSuccess) {
                window.notifyLandscapeManagerChange = tutorialAtlasTask.atlas()
            }
        }
        uiAtlasTasks.add(tutorialAtlasTask)
        return uiAtlasTasks
    }

    /**
     * Valid only after setupStage has assigned window.glView.
     */
    val taskQueue: TaskQueue
        get() = window.glView.stage().taskQueue

    /**
     * Creates the GL root and stage and starts GL preloading.
     */
    fun setupStage() {
        // Order matters: glView must be assigned and initialized before taskQueue and
        // createUiAtlasTask use it, and landscapeContext must exist before the initializer runs
        // and before onLocationKnown.
        window.glView = createLandscapeTask(window.initialLandscapeId)
        window.glView.init()
        window.onGlReady()

        val glView = window.glView

        val stage = glView.stage()
        stage.name = "App stage"
        stage.color = 1146545
        uiAtlasTask = createUiAtlasTask()
        landscapeContext = LandscapeContext(window.glView.stage().renderer, window.model.location, window.soundManager)
        landscapeContext.setUiAtlas(uiAtlasTask)

        landscapeContext.setEggHuntModel(EggHuntModel(EggHuntOptions.jsonString))

        contextInitializer?.invoke(this.landscapeContext)
        Startup.start()

        val waitView = WaitScreenController(glView.renderer)
        waitView.name = "WaitScreenController.App"
        glView.attachController(waitView)

        val waitScreen = waitView.waitView
        waitScreen.setLandscapeContext(this.window.viewHeight)
        stage.addChild(waitScreen)
        waitScreen.setVisible(true)

        waitView.start()
        glPreloadTask = TaskGroup()
        glPreloadTask.name = "glPreloadTask"
        val stageGroup = stage.resources().taskGroup()
        glPreloadTask.add(stageGroup)

        // initGl runs from this listener once the UI atlas finishes.
        uiAtlasTask.onFinishCallback = uiLoadFinishListener
        glPreloadTask.add(uiAtlasTask)

        glLocationSelectedTask = WaitTask()
        glLocationSelectedTask.name = "glLocationSelectedTask"
        glPreloadTask.add(glLocationSelectedTask)
        // Started now and left incomplete until finishLocationSelection, which keeps glPreloadTask
        // running for the landscape load.
        glLocationSelectedTask.start()
        add(glPreloadTask)

        // Covers the case where the location was resolved before the stage existed; otherwise
        // loadLocation's GL-thread post triggers onLocationKnown.
        if (locationResolved) onLocationKnown()
    }

    /**
     * Creates the geo-location auto-detect task.
     */
    protected fun createGeoLocationRequestTask(): BackgroundTask {
        val lm: LocationManager = YoModel.locationManager
        val geoLocationProvider = lm.geoLocationProvider()
        // Prepared here and reset again in geoLocationListener when the request finishes.
        geoLocationProvider.prepare()
        val geoLocationRequestTask = GeoLocationRequestTask(geoLocationProvider)
        geoLocationRequestTask.autoDetect = true
        geoLocationRequestTask.onFinishSignal.addListener(this.geoLocationListener)
        // The timeout is 5000 ms, or 20000 ms when the window mode is 3.
        geoLocationRequestTask.timeoutMs = 5000L
        if (window.mode == 3) {
            geoLocationRequestTask.timeoutMs = 20000L
        }
        return geoLocationRequestTask
    }

    /**
     * Reached when the current location is home but no fixed home is known. In window mode 3 a
     * running IP detection task may be joined to the group. A null location-info task from the
     * subclass skips straight to handleFirstLocation(null).
     */
    protected fun onFirstLocationMissing2() {
        val lm = YoModel.locationManager
        log("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + lm.ipLocationInfo())
        if (lm.ipLocationInfo() == null) {
            val task = lm.ipDetectTask()
            if (window.mode == 3 && task.isRunning) {
                add(task, true)
            }
        }
        val task: BackgroundTask? = createLocationInfoTask()
        if (task == null) {
            handleFirstLocation(null)
            return
        }
        add(task, true)
    }

    /**
     * Does nothing after finish. Starts the launch timer if the window is active and the timer is
     * not running, stores the info (null included), logs whether a fixed home resulted, and always
     * ends by loading "#home".
     */
    fun handleFirstLocation(locationInfo: LocationInfo?) {
        if (isFinished) return

        if (!this.launchStuckTimer.isRunning && !window.stopped) {
            log("launchStuckTimer.start(), onFirstLocationKnown()")
            launchStuckTimer.start()
        }

        val lm = YoModel.locationManager
        log("onFirstLocationKnown(), " + (if (locationInfo == null) "info=null" else "location: " + locationInfo.getName() + ", id=" + locationInfo.id))
        lm.setLocationInfo(locationInfo)
        lm.save()

        val analytics = Analytics
        analytics.logEvent("on_first_location_known", null)

        analytics.logEvent(if (lm.fixedHome() != null) "geo_location_found" else "geo_location_not_found", null)

        var params: MutableMap<String, Any> = HashMap()
        params["found"] = lm.fixedHome() != null
        analytics.logEvent("geo_location_result", params)

        params = HashMap()
        params["result"] = lm.isGeoLocationEnabled()
        analytics.logEvent("geo_location_enabled", params)

        loadLocation("#home")
    }

    protected fun loadLocation(locationId: String) {
        // Main thread only.
        Counts.mainThread().assertThread()
        this.locationId = locationId

        // Fall back to home when the stored time is more than two minutes old
        val lastTime = LocationOptions.lastUpdateTime()
        // Worked example: lastTime nonzero with now minus lastTime equal to 150000 exceeds 120000,
        // so "#home" is used; a lastTime of 0 never triggers this.
        if (lastTime != 0L && ClockUtils.now() - lastTime > 120000L) {
            this.locationId = "#home"
            YoModel.locationManager.setLocation(this.locationId, true)
            YoModel.locationManager.save()
        }
        locationResolved = true

        // A new watcher is added as a child on every call; LandscapeLoadListener completes it when
        // the landscape load finishes.
        mainLoadLandscapeTask = WaitTask()
        mainLoadLandscapeTask.name = "Load Landscape watcher"
        mainLoadLandscapeTask.setRestartAllowed(true)
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()

        val landscapeManager: LandscapeManager = YoModel.landscapeManager

        val landscapeId = landscapeManager.findLandscapeIdForLocationId(this.locationId)
        // For "#random" the current random choice is marked as seen before the id is resolved to a
        // concrete landscape.
        if (landscapeId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }

        this.landscapeId = landscapeManager.resolveLandscapeId(landscapeId)

        // Without a GL surface nothing is posted; setupStage then calls onLocationKnown because
        // locationResolved is true.
        if (window.glActive) {
            window.glThreadController.post {
                if (!isFinished) {
                    onLocationKnown()
                }
            }
        }
    }

    fun requestLandscapeLoad(landscapeId: String, isUserLaunch: Boolean) {
        // GL thread only; glPreloadTask must still be running, or check throws
        // IllegalStateException.
        window.glThreadController.assertThread()

        val loadTask = LandscapeLoaderFactory.create(landscapeContext, landscapeId)
        loadTask.onFinishCallback = LandscapeLoadListener(loadTask, this, isUserLaunch, landscapeId)
        // Replaces the previous task, which changes what the landscape property returns.
        currentLandscapeTask = loadTask

        check(glPreloadTask.isRunning)
        glPreloadTask.add(loadTask, true)
    }

    fun startWindowPreload() {
        log("PreloadTask.windowStart()")
        if (!windowStarted && !isFinished) {
            launchStuckTimer.start()
        }
    }

    fun stopWindowPreload() {
        log("PreloadTask.windowStop()")
        launchStuckTimer.stop()
    }

    /**
     * Priority: a location id from camera settings, then the stored current location (reset to
     * "#home" in mode 2); "#home" without a fixed home goes through first-location detection.
     */
    private fun resolveInitialLocation() {
        val lm = YoModel.locationManager
        val w = this.window
        val initialLocationParams = w.cameraSettings
        if (initialLocationParams != null) {
            val locationId = initialLocationParams.locationId
            if (locationId != null) {
                requestLocationInfo(locationId)
                return
            }
        }

        if (w.mode == 2) lm.setLocation("#home", true)

        val locationId = lm.currentLocationId()
        if ("#home" == locationId && lm.fixedHome() == null) {
            onFirstLocationMissing2()
            return
        }
        loadLocation(locationId)
    }

    private fun requestLocationInfo(id: String) {
        val lm: LocationManager = YoModel.locationManager
        // Throws if the manager has no name for the id. The location is made current and flagged
        // as home only when the id is "#home".
        val name = checkNotNull(lm.getLocationName(id))
        lm.setLocation(id, "#home" == id)
        lm.save()
        val info = LocationUtils.find(name)
        // If LocationUtils finds info by name the location loads at once; otherwise a
        // LocationInfoLoadTask fetches it and locationLoadListener continues from there.
        if (info != null) {
            loadLocation(id)
        } else {
            val request = LocationInfoRequest(name)
            request.source = "app"
            val task = LocationInfoLoadTask(request)
            task.onFinishSignal.listen(this.locationLoadListener)
            add(task, true)
        }
    }

    fun setContextInitializer(contextInitializer: ((LandscapeContext) -> Unit)?) {
        this.contextInitializer = contextInitializer
    }

    /**
     * loadSucceeded is true only for a successful user-launched load, so the initial load always
     * sets it to false. mainLoadLandscapeTask is completed on the main thread unless preload has
     * finished or the watcher was cancelled, and the load task is disposed as soon as this handler
     * runs.
     */
    class LandscapeLoadListener(private val loadTask: LandscapeLoadTask, private val owner: WindowPreloadTask, private val isUserLaunch: Boolean, private val landscapeId: String) : BackgroundTask.EventListener {
        override fun onFinish(event: TaskEvent) {
            val error = loadTask.error
            if (error != null) {
                severe(landscapeId + ", Landscape load error: " + error.description)
            }
            owner.landscapeContext.loadSucceeded = isUserLaunch && loadTask.isSuccess
            Counts.mainThread().post {
                if (!owner.isFinished) {
                    if (!owner.mainLoadLandscapeTask.isCancelled) {
                        owner.mainLoadLandscapeTask.done()
                    }
                }
            }
            loadTask.dispose()
        }
    }
}
