/*
 * Runs one rewarded-video request against the shared rewarded video owner from YoModel.ad. If an
 * ad is already loaded, it dispatches onShowRewardedVideo at once. Otherwise it asks the owner to
 * load and starts a one-second wait timer, reporting the wait's start, ticks and end. The wait
 * ends after a successful load or after LOAD_WAIT_TIME. It then checks the owner again and either
 * asks for the video or finishes with a result. show() registers the owner listeners, and finish()
 * or dispose() removes them. The owner's close event yields the final result through onFinish.
 */
package yo.lib.mp.model.ad

import rs.core.event.SimpleSignal
import rs.core.event.Event
import rs.core.event.Signal as EventDispatcher
import rs.core.event.EventListener
import rs.core.mpLog
import timer.Launcher
import yo.lib.mp.model.YoModel

class RewardedVideoWithFallbackViewModel {

    val onShowRewardedVideo = SimpleSignal()

    var onFinish = EventDispatcher<FinishEvent>()

    val onAdLoadWaitStarted = EventDispatcher<Event>()

    val onAdLoadWaitTick = EventDispatcher<Event>()

    /**
     * Milliseconds waited so far, raised by each timer tick and reset to 0 whenever the timer
     * starts or stops.
     */
    private var waitedTime = 0

    fun getWaitedSeconds(): Int {
        // Integer division truncates, so 3000 ms gives 3.
        return waitedTime / 1000
    }

    val onAdLoadWaitFinished = EventDispatcher<Event>()

    /**
     * Construction fails with IllegalStateException if the model has no rewarded video owner.
     */
    val rewardedVideoOwner: RewardedVideoOwner = checkNotNull(YoModel.ad.rewardedVideoOwner)

    private var waitTimer: Launcher? = null

    /**
     * When either testing flag is set, showAd treats the ad as not loaded and no load is
     * requested, so only the timer can end the wait.
     */
    private var isTestingTimer = false

    private var isTestingVideoAdLoadFailed = false

    private var isShowing = false

    /**
     * When true, the tick handler never ends the wait, and only a load event can.
     */
    private var isInfiniteTimer = false

    /**
     * Listeners go on before showAd, which may call load(), so the owner's load events reach this
     * model.
     */
    fun show() {
        if (waitTimer == null) registerListeners()
        showAd()
    }

    private fun registerListeners() {
        rewardedVideoOwner.onRewarded.add(onVideoAdRewarded)
        rewardedVideoOwner.onAdClosed.add(onVideoAdClosed)
        rewardedVideoOwner.onAdLoaded.add(onVideoAdLoaded)
        rewardedVideoOwner.onAdLoadError.add(onVideoAdLoadError)
        YoModel.ad.interstitialOwner?.onAdClosed?.add(onInterstitialClosed)
    }

    private fun showAd() {
        if (isShowing && waitTimer != null) {
            log("showAd: already waiting...")
            return
        }
        if (isShowing) return
        isShowing = true
        val videoLoaded = !isTestingTimer && !isTestingVideoAdLoadFailed && rewardedVideoOwner.isLoaded
        log("showAd: videoLoaded=$videoLoaded, isLoading=${rewardedVideoOwner.isLoading}")
        if (videoLoaded) {
            onShowAdvertising()
            return
        }

        // A wait already in progress keeps running, and its ticks or load event drive the rest of
        // the flow.
        if (waitTimer != null) {
            log("showAd: already waiting...")
            return
        }

        requestAdLoadAndWait()
    }

    private fun requestAdLoadAndWait() {
        log("requestAdLoadAndWait")
        onAdLoadWaitStarted.dispatch()
        startTimer()
        // A new load starts only when none is in flight; an in-flight load's onAdLoaded still ends
        // the wait.
        if (!isTestingTimer && !isTestingVideoAdLoadFailed && !rewardedVideoOwner.isLoading) {
            rewardedVideoOwner.rewardedAd
            rewardedVideoOwner.load()
        }
    }

    private fun startTimer() {
        log("startTimer")
        // Only one timer may run; showAd's null check keeps a second start from reaching here.
        check(waitTimer == null) {"waitTimer NOT null"}
        waitedTime = 0
        val timer = Launcher(LOAD_WAIT_TICK_INTERVAL)
        timer.onTick.add(onWaitTimerTick)
        timer.start()
        waitTimer = timer
    }

    private fun stopTimer() {
        log("stopTimer")
        waitTimer?.let {
            it.onTick.remove(onWaitTimerTick)
            it.stop()
        }
        waitedTime = 0
        waitTimer = null
    }

    private fun onWaitFinish() {
        log("onWaitFinish")
        stopTimer()
        onAdLoadWaitFinished.dispatch()
        // The owner is checked again here, so a timeout with no ad ends in finish rather than a
        // show.
        onShowAdvertising()
    }

    private fun onShowAdvertising() {
        // Cleared first, so a later show() passes the isShowing guard.
        isShowing = false
        val rewardedVideoLoaded = !isTestingVideoAdLoadFailed && rewardedVideoOwner.isLoaded
        log("onShowAdvertising: videoLoaded=$rewardedVideoLoaded")
        if (rewardedVideoLoaded) {
            onShowRewardedVideo.dispatch()
        }
        else {
            // No ad is available after the wait, so the caller gets onFinish with result 4 instead
            // of waiting forever.
            finish(RewardedVideoResult(4))
        }
    }

    /**
     * Owner listeners are removed before dispatching, so later ad events cannot trigger a second
     * finish.
     */
    fun finish(result: RewardedVideoResult) {
        unRegisterListeners()
        onFinish.dispatch(FinishEvent(result))
    }

    /**
     * Stops the timer and releases all the listeners
     */
    fun dispose() {
        stopTimer()
        unRegisterListeners()
        onAdLoadWaitStarted.removeAll()
        onAdLoadWaitFinished.removeAll()
    }

    private fun unRegisterListeners() {
        rewardedVideoOwner.onAdLoadError.remove(onVideoAdLoadError)
        rewardedVideoOwner.onRewarded.remove(onVideoAdRewarded)
        rewardedVideoOwner.onAdClosed.remove(onVideoAdClosed)
        rewardedVideoOwner.onAdLoaded.remove(onVideoAdLoaded)
        YoModel.ad.interstitialOwner?.onAdClosed?.remove(onInterstitialClosed)
    }

    fun isShowing(): Boolean = isShowing

    fun resume() {
        rewardedVideoOwner.resume()
    }

    fun pause() {
        rewardedVideoOwner.pause()
    }

    fun cancel() {
        // Ends the wait without dispatching onFinish; owner listeners stay registered until finish
        // or dispose.
        stopTimer()
        isShowing = false
    }

    private fun onVideoLoadFinished(isLoaded: Boolean) {
        // Load events count only during an active wait. A load error does nothing here, so the
        // timer still ends the wait and finish then reports 4.
        if (!isTestingTimer && !isTestingVideoAdLoadFailed && isShowing && waitTimer != null) {
            if (isLoaded) {
                onWaitFinish()
            }
        }
    }

    private val onInterstitialClosed = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            cancel()
            finish(RewardedVideoResult(3))
        }
    }

    private val onVideoAdRewarded = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onVideoAdRewarded")
        }
    }

    private val onVideoAdClosed = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onVideoAdClosed")
            handleVideoAdClosed()
        }
    }

    private val onVideoAdLoaded = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onVideoAdLoaded")
            onVideoLoadFinished(true)
        }
    }

    private val onVideoAdLoadError = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onVideoAdLoadError")
            onVideoLoadFinished(false)
        }
    }

    private fun handleVideoAdClosed() {
        unRegisterListeners()
        // The result is 1 when the owner reports a reward and 2 otherwise.
        val status = if (rewardedVideoOwner.rewarded) 1 else 2
        finish(RewardedVideoResult(status))
    }

    /**
     * Every second.
     */
    private val onWaitTimerTick = object : EventListener<Launcher> {
        override fun onEvent(value: Launcher) {
            waitedTime += LOAD_WAIT_TICK_INTERVAL.toInt()
            log("onWaitTimerTick: $waitedTime of $LOAD_WAIT_TIME")
            // With 1000 ms ticks and a 10000 ms limit, the tenth tick reaches 10000 and ends the
            // wait; ticks one to nine dispatch onAdLoadWaitTick.
            if (!isInfiniteTimer && waitedTime >= LOAD_WAIT_TIME) {
                onWaitFinish()
            }
            else {
                doOnWaitTimerTick()
            }
        }
    }

    private fun doOnWaitTimerTick() {
        onAdLoadWaitTick.dispatch()
    }

    private fun log(s: String) {
        mpLog(LOG_TAG, s)
    }

    companion object {
        const val LOG_TAG = "RewardedAdsController"

        /**
         * In milliseconds
         */
        const val LOAD_WAIT_TIME = 10000L

        const val LOAD_WAIT_TICK_INTERVAL = 1000L

        /**
         * Preloads only for a free license with ads allowed, and skips an owner that is already
         * loading or loaded, so repeated calls start no duplicate load.
         */
        fun requestAdOwnersToLoad() {
            if (!YoModel.licenseManager.isFree) return
            val ad = YoModel.ad
            if (!ad.canRequestAds) return
            val rewardedVideoOwner = checkNotNull(ad.rewardedVideoOwner)
            if (rewardedVideoOwner.isLoading || rewardedVideoOwner.isLoaded) return
            rewardedVideoOwner.load()
        }
    }

    class Finish(var result: RewardedVideoResult) : Event(Event.defaultType())

    class FinishEvent(var result: RewardedVideoResult) : Event(Event.defaultType())
}
