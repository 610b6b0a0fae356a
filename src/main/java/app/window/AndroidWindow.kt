/*
 * Hosts the app's scene window on Android, linking the render thread, the main thread, the hosting
 * fragment and the ad, licence and weather models. Start-up runs through doCreate (preload task),
 * onLandscapeLoaded (UI wiring) and onWindowStart (listeners, downloads, popup ads, renderer). The
 * lifecycle hooks onActive, onPause2, onLeave and onEnter then pause or resume the GL surface and
 * motion, and may show a post-splash ad after the user leaves a screen. Work that touches the
 * stage is posted to glThreadController, and UI work is posted to Counts.mainThread. destroy releases
 * the same resources in reverse and then checks for leaked bitmaps.
 */
package app.window

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import ads.AdAvailability

import app.window2.AdHost
import app.window2.AppWindow
import app.window2.WindowImagePicker

import bitmap.BitmapManager

import debug.DebugController

import env.ContextTracker

import guide.GuideController

import yo.core.location.LocationInfoCollection

import log.DebugLogger
import analytics.Analytics as DebugLoggerBuilder

import permission.PermissionResult

import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.p
import rs.core.severe

import platform.Action as ThreadTask
import platform.Counts

import yo.lib.mp.gl.landscape.context.LandscapeContext

import settings.DeveloperOptions

import sound.SoundSettings

import storage.LandscapeStorageTask

import i18n.StringUtils

import time.ClockUtils

import rs.core.task.BackgroundTask
import wizard.LandscapeSaveTask

import yo.activity.IntentParser
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.activity.MainWindowHelper
import yo.activity.guide.AndroidGuideController
import yo.activity.guide.LandscapeGuideTask
import yo.app.WindowRemoteLogger
import yo.app.view.AndroidGlView
import yo.app.view.ads.AndroidBannerController
import yo.app.view.ads.AndroidSimpleNativePopupAdController
import yo.app.view.ads.PopupAdController
import yo.core.options.GeneralOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.AndroidAppOpenAdOwner
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions

/**
 * Passing this out of the constructor, as the init block does, triggers the leaking-this
 * inspection, which this annotation silences.
 */
@Suppress("LeakingThis")
abstract class AndroidWindow(private val context: Context, val androidView: View, clientItem: String) :
    AppWindow(clientItem) {

    /**
     * Set by subclasses; several methods cast it to MainFragment and throw if it is another
     * fragment type.
     */
    lateinit var fragment: Fragment
        protected set
    lateinit var container: ViewGroup
    /**
     * Dispatched once from onHostLoaded so that listeners can wait for the host to finish loading.
     */
    val hostLoadedSignal = Signal<Any?>()
    private val landscapeChangeSignal = Signal<Any?>()
    private var hostLoaded = false
    /**
     * Set from outside through setPostSplashAdPending and cleared as soon as showPostSplashAds
     * commits to showing an ad.
     */
    private var postSplashAdPending = false
    /**
     * Kept so that a value set before the view exists is still applied to glView in onWindowStart.
     */
    private var renderEnabled = true
    /**
     * Holds -1 when no entrance window is open. Otherwise it is an epoch time in milliseconds
     * until which requestWeatherDownloads does nothing.
     */
    private var entranceExpiry = -1L
    private var debugController: DebugController? = null
    val appContext: Context
        get() = context
    val activity: Activity
        get() = fragment.requireActivity()
    open val viewContainer: ViewGroup?
        get() = null
    lateinit var stageView: AndroidGlView
    val isViewCreated: Boolean
        get() = this::stageView.isInitialized
    private val remoteLogger: WindowRemoteLogger
    private val windowHelper: MainWindowHelper
    override val isPortrait: Boolean
        get() = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    /**
     * True only when mode is not 2 and the fragment is a MainFragment whose activity is a
     * MainActivity in UI mode.
     */
    override val shouldHandleBack: Boolean
        get() {
            if (mode == 2) return false
            if (fragment is MainFragment) {
                val activity = (fragment as MainFragment).requireActivity()
                if (activity is MainActivity) return activity.isUiMode
            }
            return false
        }
    private val emptyAction: () -> Unit = {
        // do nothing
    }
    /**
     * Registered in onWindowStart and removed in dispose. On each licence change it refreshes the
     * limited-days indicator and the premium controller, unless the window is already disposed.
     */
    private val licenseChangeListener: () -> Unit = {
        if (!destroyed) {
            resumeAfterSplash()
        }
    }
    private val wizardListener = WizardListener()
    private var popupAdController: PopupAdController? = null

    init {
        remoteLogger = WindowRemoteLogger(this)
        windowHelper = MainWindowHelper()
    }

    /**
     * Despite its name, it only checks the landscape view's overlay. An open overlay is closed and
     * reported as handled (true); otherwise it reports false. The callback always goes through the
     * main thread, because handleBackRequest calls this on the render thread.
     */
    private fun checkLicenseThen(callback: (Boolean) -> Unit) {
        val debugOptions = glView.scene.landscapeHost.overlay
        if (debugOptions.isOpen()) {
            debugOptions.close()
            Counts.mainThread.post { callback.invoke(true) }
            return
        }
        Counts.mainThread.post { callback.invoke(false) }
    }

    /**
     * The days count is read on the calling thread and applied on the render thread. The premium
     * controller is invalidated in a later render-thread task, which is skipped if the window was
     * disposed in between.
     */
    private fun resumeAfterSplash() {
        updateLimitedDaysCount()
        glThreadController.queue(object : ThreadTask() {
            override fun run() {
                if (destroyed) return
                stageView.premiumController.invalidate()
            }
        })
    }


    private fun openLandscapeGuide(landscapeId: String, isTrialStart: Boolean) {
        // Throws IllegalStateException if the id is not in LandscapeInfoCollection.
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        val guideControl = guideController as AndroidGuideController
        val task = LandscapeGuideTask(guideControl, info.id)
        task.isTrialStart = isTrialStart
        guideControl.startTask(task)

    }

    private fun onSaveLandscapeClicked(dialog: DialogInterface, i: Int) {
        // The cast throws if the fragment is not a MainFragment. When the save task finishes,
        // wizardListener may start a storage task.
        val mainFragment = fragment as MainFragment
        val wizard = mainFragment.wizardController
        val task = LandscapeSaveTask(fragment, wizard)
        task.onFinished.addListener(wizardListener)
        task.start(BackgroundTask.SAVE_LANDSCAPE)
    }

    private fun updateLimitedDaysCount() {
        val licenseManager = YoModel.licenseManager
        val daysCount = licenseManager.limitedDaysCount
        glThreadController.post { applyLimitedDaysCount(daysCount) }
    }

    /**
     * Runs on the render thread and may arrive after dispose, hence the disposed check.
     */
    private fun applyLimitedDaysCount(daysCount: Int) {
        if (destroyed) return
        model.uiState.licenseIndicator.setLimitedDaysCount(daysCount)
    }

    /**
     * Created lazily and reused until dispose clears it. showPopupAd does nothing until this has
     * run once.
     */
    private fun getPopupAdController(): PopupAdController {
        var result = popupAdController
        if (result != null) return result
        result = PopupAdController(this)
        popupAdController = result
        return result
    }

    /**
     * The gates run cheapest-first, and any one of them cancels the ad. Once they all pass, the
     * display timestamp is recorded before anything is shown, which makes isPostSplashAdDue false
     * for the next timeout period. The order of choice is: a loaded, unexpired app-open ad; then a
     * loaded native splash ad in a dialog; otherwise the app's own interstitial.
     */
    private fun showPostSplashAds() {
        val adManager = YoModel.ad
        if (!adManager.canRequestAds) return
        val remoteConfig = YoModel.remoteConfig
        if (!remoteConfig.toShowPostSplashInterstitial()) return
        if (GeneralOptions.isPostSplashAdDisabled()) return
        val nativeAdsEnabled = AdAvailability.isNativeAdsEnabled()
        if (!nativeAdsEnabled) return
        if (!isPostSplashAdDue) return
        if (this.isPopupAdOpen) return
        if (shouldSkipSplashAds()) {
            return
        }

        val adsSettings = AdsSettings.INSTANCE
        adsSettings.timestampPsiDisplay()

        postSplashAdPending = false
        setShowingSplashAd(true)

        // An app-open ad that is not ready starts loading here for a later entrance, and this call
        // goes on to the native fallbacks.
        if (adManager.areAppOpenAdsEnabled()) {
            val ad = adManager.appOpenOwner as AndroidAppOpenAdOwner
            if (ad.isLoadedUnexpired) {
                // The stage stays suspended while the app-open ad covers it; both the close and
                // dismiss callbacks restore it.
                suspendStage()
                DebugLoggerBuilder.logEvent("app_open_ad_open")
                ad.showAd(
                    activity,
                    { appOpenAdClosed() },
                    { appOpenAdDismissed() }
                )
                return
            }
            if (!ad.isLoading) {
                ad.load()
            }
        }

        // Throws if the ad manager has no native splash owner.
        val splashAd = checkNotNull(adManager.nativeSplashOwner)
        if (splashAd.isLoaded) {
            DebugLoggerBuilder.logEvent("popup_ad_open")
            splashAdDialog.openDialog {
                DebugLoggerBuilder.logEvent("popup_ad_close")
                setShowingSplashAd(false)
            }
            return
        }

        getPopupAdController().showYoInterstitial { setShowingSplashAd(false) }
        // This timestamp starts the psi_buy_unlimited_timeout_sec window in which
        // shouldSkipSplashAds suppresses later splash ads.
        adsSettings.timestampPsiBuyUnlimited()
    }

    private fun appOpenAdClosed() {
        DebugLoggerBuilder.logEvent("app_open_ad_close")
        restoreStage()
        setShowingSplashAd(false)
    }

    private fun appOpenAdDismissed() {
        restoreStage()
        setShowingSplashAd(false)
    }

    /**
     * In MpLogger.rd mode ads are never skipped. A debug switch, or a running guide task in mode
     * 1, always skips them. Otherwise a loaded ad is never skipped. Without one, the ad is skipped
     * while inside the buy-unlimited window: with the timestamp at T and a timeout of 600 s,
     * skipping lasts until T + 600000 ms. An unset timestamp never skips.
     */
    private fun shouldSkipSplashAds(): Boolean {
        if (MpLogger.rd) return false
        if (DebugOptions.INSTANCE.isSplashAdsDisabled) return true
        if (mode == 1 && guideController.currentTask != null) return true
        val adManager = YoModel.ad
        if (adManager.areAppOpenAdsEnabled()) {
            val appOpenOwner = adManager.appOpenOwner
            if (appOpenOwner != null && appOpenOwner.isLoadedUnexpired) return false
        }
        val splashAd = checkNotNull(adManager.nativeSplashOwner)
        if (splashAd.isLoaded) return false
        val buyUnlimitedTimestamp = AdsSettings.INSTANCE.psiBuyUnlimitedTimestamp
        val buyUnlimitedTimeoutSec = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
        val buyUnlimitedExpiry = buyUnlimitedTimestamp + buyUnlimitedTimeoutSec * 1000L
        return !ClockUtils.isUnset(buyUnlimitedTimestamp) && ClockUtils.now() < buyUnlimitedExpiry
    }

    private fun toggleWindowFlag() {
        stageView.windowController.windowFlag = !(stageView.windowController.windowFlag)
    }

    private fun resumeRenderer() {
        // Throws if called before the view is created; onWindowStart and onActive depend on this
        // order.
        check(isViewCreated)
        val renderer = stageView.surfaceView
        renderer.onResume()
    }

    /**
     * Requires a non-null viewContainer whose layout params are FrameLayout.LayoutParams.
     * Assigning the params back is what makes the view apply the new margin.
     */
    private fun updateBottomMargin() {
        val container = checkNotNull(viewContainer)
        val layoutParams = container.layoutParams as FrameLayout.LayoutParams
        layoutParams.bottomMargin = bottomInset
        container.layoutParams = layoutParams
    }

    /**
     * Posted to the main thread so that the check runs after dispose has finished, including
     * super.dispose.
     */
    private fun scheduleBitmapCheck() {
        Counts.mainThread.post { checkBitmapManager() }
    }

    private fun checkBitmapManager() {
        // Only reports in MpLogger.rd mode when leak checks are not skipped. Any bitmaps still
        // registered are dumped to the log and to a crash key, and a severe error is raised.
        if (MpLogger.rd && !DeveloperOptions.isLeakCheckSkipped() && BitmapManager.hasItems()) {
            val message = """
        BitmapManager...
        ${BitmapManager.dump()}
        """.trimIndent()
            p(message)
            DebugLogger.setCustomKey("items", BitmapManager.dump())
            severe("YoWindow.dispose() Items left in BitmapManager")
        }
    }

    /**
     * Discards the digest of every known location and then invalidates the whole collection so
     * that it is rebuilt.
     */
    private fun discardAllDigests() {
        p("YoWindow.discardDigestsForAllLocations()...")
        for (location in LocationInfoCollection.getMap().values) {
            val digest = location.digest
            p("digest discarded: ${digest.id}, ${digest.name}")
            digest.discard()
        }
        LocationInfoCollection.invalidateAll()
    }

    private fun forwardEvent(it: LandscapeContext) {
        ContextTracker.onContextReady(it)
    }

    private fun onLandscapeSelected(landscapeId: String, z: Boolean) {
        if (fragment !is MainFragment) return
        openLandscapeGuide(landscapeId, z)
    }

    /**
     * Posted to the main thread because the alarm button's click handler is wired from the stage
     * UI.
     */
    private fun scheduleAlarmList() {
        Counts.mainThread.post { openAlarmList() }
    }

    private fun openAlarmList() {
        val intent = Intent(context, AlarmListActivity::class.java)
        // CLEAR_TOP reuses an alarm list already on the back stack instead of stacking a second
        // copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    /**
     * Requires ads enabled by the licence, mode other than 2, no background rendering and no open
     * overlays. Only then does the gated post-splash flow run.
     */
    private fun maybeShowAds() {
        if (!YoModel.licenseManager.areAdsEnabled) return
        if (mode == 2) return
        val hasOverlays = overlayCount > 0
        if (isBackgroundRendering || hasOverlays) return
        showPostSplashAds()
    }

    /**
     * Due when no display was ever recorded, or when now is past the last display plus
     * psi_display_timeout_sec. For example, a display at T with a timeout of 3600 s makes the ad
     * due after T + 3600000 ms.
     */
    val isPostSplashAdDue: Boolean
        get() {
            val currentTimeMs = ClockUtils.now()
            val remoteConfig = YoModel.remoteConfig
            val displayTimeoutSec = remoteConfig.getLongParameter("psi_display_timeout_sec")

            val adsSettings = AdsSettings.INSTANCE
            val psiDisplayTimestamp = adsSettings.psiDisplayTimestamp
            if (ClockUtils.isUnset(psiDisplayTimestamp)) return true

            val timeSincePsiDisplaySec = (currentTimeMs - (psiDisplayTimestamp + displayTimeoutSec * 1000L)).toFloat() / 1000L
            return timeSincePsiDisplaySec > 0f
        }

    fun notifyLandscapeChanged() {
        landscapeChangeSignal.dispatch()
    }

    /**
     * Every new intent closes the entrance window. A weather-update intent reopens it for five
     * minutes (300000 ms), which suppresses entrance weather downloads.
     */
    fun onNewIntent(intent: Intent) {
        entranceExpiry = -1L
        if (IntentParser.isWeatherUpdateIntent(intent)) {
            entranceExpiry = ClockUtils.now() + 300000L
        }
    }

    override fun onViewLayout() {
        super.onViewLayout()
        updateBottomMargin()
    }

    /**
     * The value is always stored. It reaches glView only once the view exists; otherwise
     * onWindowStart applies it.
     */
    fun setRenderEnabled(isOn: Boolean) {
        renderEnabled = isOn
        if (!isViewCreated) {
            return
        }
        stageView.setRenderEnabled(isOn)
    }

    /**
     * Must run on the main thread. An active popup takes the back press first, then the landscape
     * editor. Any other mode asks the render thread to close an open overlay, so the callback may
     * arrive asynchronously.
     */
    fun handleBackRequest(callback: (Boolean) -> Unit) {
        Counts.mainThread.assertThread()
        if (isActive && popupController.handleBack()) {
            callback.invoke(true)
            return
        }
        when (uiMode) {
            AppWindow.UiMode.EDIT_LANDSCAPE -> {
                callback.invoke(editLandscapeController.onBackAction())
            }
            else -> {
                glThreadController.post { checkLicenseThen(callback) }
            }
        }
    }

    /**
     * Does nothing until getPopupAdController has created a controller, which happens in
     * onWindowStart in mode 1.
     */
    override fun showPopupAd() {
        val popupAdController = this.popupAdController ?: return
        popupAdController.requestShow()
    }

    fun onHostLoaded() {
        if (logEnabled) {
            p("YoWindow.onHostLoaded()")
        }
        hostLoaded = true
        hostLoadedSignal.dispatch()
    }

    fun notifyWindowReady() {
        onWindowReady()
    }

    /**
     * The positive button starts a landscape save task; Skip just closes the dialog.
     */
    fun showSaveLandscapeDialog() {
        val myContext = fragment.requireContext()
        val builder = AlertDialog.Builder(myContext)
        val title = StringUtils.translate("Would you like to save the landscape?")
        val message = StringUtils.translate("Keep the landscape even if YoWindow is uninstalled.")
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setNegativeButton(StringUtils.translate("Skip"), null)
        builder.setPositiveButton(StringUtils.translate("Save") + "...") { dialog, i -> onSaveLandscapeClicked(dialog, i) }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Created lazily on first use and kept for the life of the window.
     */
    fun getDebugController(): DebugController {
        var result = debugController
        if (result == null) {
            result = DebugController(this)
            debugController = result
        }
        return result
    }

    fun setPostSplashAdPending(pending: Boolean) {
        postSplashAdPending = pending
    }

    /**
     * Must run on the main thread after the view exists, because it touches glView and may resume
     * the renderer. Listeners and downloads are set up before startSignal fires; the renderer
     * resumes last, and only if the window is not paused.
     */
    override fun onWindowStart() {
        Counts.mainThread.assertThread()
        stageView.setRenderEnabled(renderEnabled)
        if (mode == 2) {
            soundManager.setVolume(SoundSettings.volume)
        }
        updateLimitedDaysCount()
        YoModel.licenseManager.onChange.add(licenseChangeListener)
        requestWeatherDownloads()
        // One-time upgrade steps below the given version codes. Each flag is saved before the
        // discard so that the step runs only once, even if it is interrupted.
        if (GeneralOptions.getVersionCode() < 461 && !GeneralOptions.isDigestsDiscarded()) {
            GeneralOptions.setDigestsDiscarded(true)
            discardAllDigests()
        }
        if (GeneralOptions.getVersionCode() < 535 && !GeneralOptions.isRegionsUpgraded()) {
            p("Upgrading regions")
            GeneralOptions.setRegionsUpgraded(true)
            discardAllDigests()
        }
        if (mode == 1 && !DebugOptions.INSTANCE.isSplashAdsDisabled) {
            getPopupAdController().start()
        }
        startSignal.dispatch()
        if (!paused) {
            resumeRenderer()
        }
    }

    fun scheduleToggleWindowFlag() {
        glThreadController.post(  { toggleWindowFlag() })
    }

    /**
     * A timeout of -1 turns off the entrance download, and an unset last-download time skips it.
     * Otherwise it downloads once the data is older than the timeout: with a 600000 ms timeout and
     * the last download 700000 ms ago, a task starts.
     */
    private fun requestCurrentWeatherDownload() {
        val downloadTimeoutMs = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs(
            "current"
        )
        if (downloadTimeoutMs == -1L) return
        val info = model.location.weather
        val currentDownloadTimer = info.current
        val currentTime = ClockUtils.now()
        val lastCurrentDownloadTime = currentDownloadTimer.lastDownloadTime
        if (ClockUtils.isUnset(lastCurrentDownloadTime)) return
        if (downloadTimeoutMs < currentTime - lastCurrentDownloadTime) {
            currentDownloadTimer.createDownloadTask(false, 300000L, false).start()
        }
    }

    /**
     * Same rule as the current-conditions download, applied to the forecast with its own remote
     * timeout.
     */
    private fun requestForecastDownload() {
        val downloadTimeoutMs = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs(
            "forecast"
        )
        if (downloadTimeoutMs == -1L) return
        val info = model.location.weather
        val forecastDownloadTimer = info.forecast
        val currentTime = ClockUtils.now()
        val lastForecastDownloadTime = forecastDownloadTimer.lastDownloadTime
        if (ClockUtils.isUnset(lastForecastDownloadTime)) return
        if (downloadTimeoutMs < currentTime - lastForecastDownloadTime) {
            forecastDownloadTimer.createDownloadTask(false, 300000L, false).start()
        }
    }

    private fun requestWeatherDownloads() {
        // Skipped while the entrance window opened by a weather-update intent is still running.
        if (entranceExpiry != -1L) return
        requestCurrentWeatherDownload()
        requestForecastDownload()
    }

    override fun doCreate() {
        p("AndroidWindow.doCreate(), before create preload task")

        // The context initializer hands each ready LandscapeContext to ContextTracker.
        val preloadTask = AndroidWindowPreloadTask(this)
        preloadTask.setContextInitializer { forwardEvent(it) }
        this.preloadTask = preloadTask
    }

    override fun createBannerController(): BannerController =
        AndroidBannerController("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", context, androidView)

    override fun createGuideController(): GuideController = AndroidGuideController(this)

    /**
     * Camera and gallery requests reach a MainFragment only; other fragments and other sources are
     * ignored.
     */
    override fun applyImageSource(imageSource: WindowImagePicker.ImageSource) {
        val fragment = fragment as? MainFragment
        if (fragment == null) return

        if (imageSource == WindowImagePicker.ImageSource.Camera) {
            fragment.openCamera()
            return
        }
        if (imageSource == WindowImagePicker.ImageSource.Gallery) {
            fragment.openGallery()
            return
        }
    }

    override fun createNativePopupAdController(): NativePopupAdController {
        val fragment = fragment as MainFragment
        return AndroidSimpleNativePopupAdController(fragment)
    }

    override fun createAdHost(): AdHost {
        return AndroidWindowAdHost(this)
    }

    /**
     * A window that is no longer alive only runs super.dispose. Otherwise the model, ad
     * controllers, stage object, licence listener, GL view and sound are released before
     * super.dispose. The bitmap check is scheduled last so that it sees the state after all of
     * them.
     */
    override fun destroy() {
        if (logEnabled) {
            p("YoWindow.dispose(), this=$this")
        }
        if (!isAlive) {
            super.destroy()
            return
        }
        if (isViewCreated) {
            model.dispose()
        }
        popupAdController?.dispose()
        popupAdController = null
        nativePopupAdController?.dispose()
        nativePopupAdController = null
        val stageObject = this.stageObject
        stageObject?.dispose()
        this.stageObject = null
        YoModel.licenseManager.onChange.remove(licenseChangeListener)
        if (isViewCreated) {
            stageView.release()
        }
        if (hasSoundManager) {
            soundManager.dispose()
        }

        scheduleBitmapCheck()

        super.destroy()
    }

    /**
     * Requires the preload task from doCreate. A missing uiAtlas is logged and loading continues,
     * but a landscape without info fails the check and throws.
     */
    override fun onLandscapeLoaded() {
        val task = checkNotNull(preloadTask)
        val disposeText = task.uiAtlasTask.resultAtlas
        if (disposeText == null) {
            severe("uiAtlas is null")
            val exception = IllegalStateException("uiAtlas is null")
            DebugLogger.logException(exception)
        }
        val landscape = task.landscape
        if (landscape.info == null) {
            check(false) { "landscape.info is null, landscape=$landscape, landscape.isDisposed()=${landscape.isDisposed}, landscape.isInitialised()=${landscape.isInitialised}" }
        }
        val landscapeEvents = stageView.ui
        landscapeEvents.setOnLandscapeSelected { landscapeId: String, trial: Boolean -> onLandscapeSelected(landscapeId, trial) }
        landscapeEvents.alarmButton.setOnClick { scheduleAlarmList() }
        if (MpLogger.rd) {
            getDebugController().start()
        }
    }

    /**
     * Applies only to a free licence on a locked premium landscape. It then counts down one trial
     * day per 24 hours (86400000 ms) elapsed since the stored timestamp, and opens the landscape
     * guide when the user should be told.
     */
    override fun notifyLandscapeTrial() {
        if (stageView.viewMode == 2) return
        if (fragment !is MainFragment) return
        val model = YoModel
        val locationId = model.locationManager.selectedId
        val landscapeId = model.landscapeManager.findLandscapeIdForLocationId(locationId)
        // The random landscape is never tracked for trials.
        if (landscapeId == "#random") return
        val resolvedId = model.landscapeManager.resolveLandscapeId(landscapeId)
        val info = LandscapeInfoCollection.getOrNull(resolvedId)
        if (info == null) {
            DebugLogger.setCustomKey("landscapeId", resolvedId)
            val e = IllegalStateException("doNotifyLandscapeTrialIfRequired(), landscape not found, skipped")
            DebugLogger.logException(e)
            return
        }
        val licenseManager = model.licenseManager
        if (!licenseManager.isFree) return
        if (!info.isPremium) return
        if (info.isNative && licenseManager.allNativeLandscapesAllowed()) return
        if (DebugOptions.INSTANCE.isLandscapesLockingDisabled) return
        // A trial that has run out with a timestamp set was already reported, so nothing more is
        // done.
        if (info.trialDaysCounter == 0 && !ClockUtils.isUnset(info.trialTimestamp)) return

        // update landscape trial time counter
        var trialDaysCounter = info.trialDaysCounter
        if (trialDaysCounter < 0) {
            trialDaysCounter = 0
            val exception = IllegalStateException("trialDaysCounter is negative, fixed")
            DebugLogger.logException(exception)
        }

        // Example: counter 3 with a timestamp 30 hours old gives counter 2, the timestamp set to
        // now, and a notification unless the trial is rewarded. A first sighting with an unset
        // timestamp always notifies, with isTrialStart true.
        val oldTimestamp = info.trialTimestamp
        val now = ClockUtils.now()
        var notifyLandscapeTrial = false

        if (ClockUtils.isUnset(oldTimestamp)) {
            notifyLandscapeTrial = true
        } else {
            if (now - oldTimestamp > 86400000L && trialDaysCounter > 0) {
                trialDaysCounter--
                info.trialDaysCounter = trialDaysCounter
                info.trialTimestamp = now
                notifyLandscapeTrial = trialDaysCounter != 0 && !info.isRewardedTrial
            }
        }

        // An unset timestamp, or one in the future after a clock change, is reset to now so that
        // the day count starts again.
        if (ClockUtils.isUnset(oldTimestamp) || oldTimestamp > now) {
            info.trialTimestamp = now
        }
        info.trialDaysCounter = trialDaysCounter
        info.apply()

        // Reaching zero always notifies, even for rewarded trials.
        if (trialDaysCounter == 0) {
            notifyLandscapeTrial = true
        }

        var name = "?"
        if (info.hasManifest) {
            val manifest = info.manifest
            name = manifest.name ?: name
        }
        p("$name, oldTimestamp=${ClockUtils.formatTimestamp(oldTimestamp)}, trialDaysCounter=${info.trialDaysCounter}, notify=$notifyLandscapeTrial")
        if (notifyLandscapeTrial) {
            openLandscapeGuide(resolvedId, ClockUtils.isUnset(oldTimestamp))
        }
    }

    override fun onResumeLayout() {
        updateBottomMargin()
    }

    /**
     * Under background rendering the GL surface keeps running, so it is not paused.
     */
    override fun onPause2() {
        if (isViewCreated && !isBackgroundRendering) {
            val renderer = stageView.surfaceView
            renderer.onPause()
        }
    }

    /**
     * The expired entrance window is cleared before downloads are requested, so that the downloads
     * run as soon as it has lapsed.
     */
    override fun onActive() {
        if (isActive) {
            resumeRenderer()
        }
        if (entranceExpiry != -1L && ClockUtils.now() > entranceExpiry) {
            entranceExpiry = -1L
        }
        if (isActive) {
            requestWeatherDownloads()
        }
    }

    /**
     * The ad check is posted so that it runs after leaving completes, when overlay and rendering
     * state have settled.
     */
    override fun onLeave() {
        stageView.motionController.setEnabled(false)
        Counts.mainThread.post { maybeShowAds() }
    }

    override fun onEnter() {
        stageView.motionController.setEnabled(true)
    }

    abstract fun onDisplayModeChanged(mode: Int)

    abstract fun onPermissionsResult(permissions: Array<out String>, result: PermissionResult)

    /**
     * Called through notifyWindowReady.
     */
    protected abstract fun onWindowReady()

    /**
     * Listens for the landscape save wizard to finish, then starts landscape storage if it is
     * needed.
     */
    class WizardListener : EventListener<Any> {

        fun onWizardFinished(value: LandscapeSaveTask.Result) {
            p("Wizard finished, result=${value.status}")
            if (LandscapeStorageTask.isNeeded()) {
                LandscapeStorageTask().start()
            }
        }

        // Casts to LandscapeSaveTask.Result; any other event type throws ClassCastException.
        override fun onEvent(value: Any) {
            onWizardFinished(value as LandscapeSaveTask.Result)
        }
    }

}
