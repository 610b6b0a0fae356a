/*
 * Tracks loading of an app-open ad across a queue of ad providers, for platform subclasses that
 * show the ad. load asks the current provider for an ad. On failure the callback records the code,
 * notifies listeners and moves to the next provider. It either loads again or, after a full round,
 * hands retries to an auto repeater; with no network it waits for a connection change instead.
 * dispose detaches every listener and stops retries.
 */
package yo.lib.mp.model.ad

import ads.AdProviderType
import ads.AppOpenAd
import ads.AppOpenAdLoadCallback

import network.NetworkMonitor

import rs.core.logMessage
import rs.core.logTagged
import rs.core.event.SimpleListener
import rs.core.event.SimpleSignal
import rs.core.event.Signal as ValueSignal

import support.AutoRepeater
import support.Clock

import yo.core.options.AdProviderOptions
import yo.lib.mp.model.YoModel

abstract class AppOpenAdOwner(val admobUnitId: String) {

    /**
     * This is computed once on first use. The joined provider ids are saved to AdProviderOptions,
     * and any change in them resets the saved provider state.
     */
    private val adProviderQueue: List<AdProviderType> by lazy {
        val adProviderQueue = YoModel.ad.composeAdProviderQueue()

        val result = mutableListOf<AdProviderType>()
        adProviderQueue.mapTo(result) { it.appOpenAdProvider }
        val ids = result.joinToString(",") { it.id }
        val options = AdProviderOptions
        if (options.providerQueueIds != ids) {
            options.providerQueueIds = ids
            options.providerState = null
        }
        options.save()
        // The provider that loaded last (the saved state) begins the first round.
        val savedIndex = result.indexOfFirst { it.id == options.providerState }
        if (savedIndex != -1) {
            startAdProviderIndex = savedIndex
            currentAdProviderIndex = savedIndex
        }
        result
    }


    val onAdLoaded = SimpleSignal()

    val onAdLoadError = ValueSignal<Int>()

    val onAdClosed = SimpleSignal()

    /**
     * Index at which the current round of provider attempts began; a failure that wraps
     * currentAdProviderIndex back to it ends the round.
     */
    var startAdProviderIndex = 0

    /**
     * Index into adProviderQueue of the provider now tried, kept within 0 to size-1 by the wrap in
     * onAdFailedToLoad.
     */
    var currentAdProviderIndex = 0

    var ad: AppOpenAd? = null

    val currentAdProvider : AdProviderType?
        get() = adProviderQueue.getOrNull(currentAdProviderIndex)


    var isLoading = false
        private set

    /**
     * Starts at 0 and is replaced by the code of each failed load.
     */
    var lastLoadError = 0

        private set


    /**
     * True while onConnectionChange is registered with NetworkMonitor; load and dispose test it so
     * they remove the listener only when it was added.
     */
    var isWaitingForConnectionToLoad: Boolean = false

    /** When the held ad was loaded; an app-open ad expires AD_EXPIRY_MS after that. */
    private var loadTimeMs = 0L

    val isLoadedUnexpired: Boolean
        get() = ad != null && System.currentTimeMillis() - loadTimeMs < AD_EXPIRY_MS

    private val autoRepeaterToLoad = AutoRepeater {
        autoRepeatLoad()
    }

    private var adLoadCallback: AppOpenAdLoadCallback

    init {
        adLoadCallback = object : AppOpenAdLoadCallback {
            override fun onAdLoaded() {
                log("onAppOpenAdLoaded")
                isLoading = false
                val provider = currentAdProvider!!
                ad = provider.ad
                loadTimeMs = System.currentTimeMillis()
                // The next round begins with the provider that delivered, in this run and the next.
                startAdProviderIndex = currentAdProviderIndex
                AdProviderOptions.providerState = provider.id
                AdProviderOptions.save()
                onAdLoaded.dispatch()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                log("onAppOpenAdFailedToLoad: code=$errorCode")
                lastLoadError = errorCode
                isLoading = false
                ad = null
                onAdLoadError.dispatch(errorCode)
                // With no connection, wait for a network change so loading resumes when the
                // network returns.
                if (!NetworkMonitor.isConnected()) {
                    isWaitingForConnectionToLoad = true
                    NetworkMonitor.onChange.addListener(onConnectionChange)
                }

                when (errorCode) {
                        0 -> {
                            log("Internal error")
                        }
                        2 -> {
                            log("Network error")
                        }
                        3 -> {
                            log("No fill")
                        }
                }
                // Example with three providers and a start of 0: failures move the index 0→1→2→0.
                // At 1 and 2 a new load starts; at 0 the round is over and only the auto repeater
                // retries, and only if connected.
                currentAdProviderIndex++
                if (currentAdProviderIndex > adProviderQueue.size - 1) {
                    currentAdProviderIndex = 0
                }
                if (currentAdProviderIndex != startAdProviderIndex && YoModel.ad.canRequestAds) {
                    load() // continue with next ad provider
                } else if (NetworkMonitor.isConnected()) {
                    autoRepeaterToLoad.setEnabled(true)
                }
            }
        }
    }

    /**
     * The listener removes itself on the first change that finds a connection, then loads if ad
     * requests are allowed.
     */
    val onConnectionChange: SimpleListener = object : SimpleListener {
        override fun onEvent() {
            if (NetworkMonitor.isConnected()) {
                NetworkMonitor.onChange.removeListener(this)
                if (YoModel.ad.canRequestAds) {
                    load()
                }
            }
        }
    }

    private fun autoRepeatLoad() {
        logMessage("AppOpenAdOwner.autoRepeatLoad(), autoRepeater.counter=${autoRepeaterToLoad.counter}")
        load()
    }


    fun pause() {
        log("pause")
    }


    fun resume() {
        log("resume")
    }


    /**
     * All signal listener lists are cleared, so waiting load tasks get no further load events
     * after this.
     */
    fun dispose() {
        log("dispose")
        onAdClosed.removeAll()
        onAdLoaded.removeAll()
        onAdLoadError.removeAll()
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            NetworkMonitor.onChange.removeListener(onConnectionChange)
        }
        autoRepeaterToLoad.setEnabled(false)
    }

    /**
     * Preconditions: ad requests must be allowed and no load may be in progress, else
     * IllegalStateException. A pending network wait or auto-retry is cancelled because this call
     * replaces it.
     */
    fun load() {
        check(YoModel.ad.canRequestAds)
        check(!isLoading) { "Attempt to load while loading" }
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            NetworkMonitor.onChange.removeListener(onConnectionChange)
        }
        autoRepeaterToLoad.setEnabled(false)
        isLoading = true
        currentAdProvider!!.load(admobUnitId, adLoadCallback)
    }


    /**
     * Writes under LOG_TAG only when Clock.isDebug is set.
     */
    protected fun log(message: String, vararg args: Any?) {
        if (!Clock.isDebug) return
        logTagged(LOG_TAG, "$message, $args")
    }

    companion object {
        const val LOG_TAG = "AppOpenAdOwner"

        const val AD_EXPIRY_MS = 4 * 3600 * 1000L
    }
}
