/*
 * Picks which ad services serve ads and which unit ids they get. setupAdvertising creates the
 * services, stores the primary one in YoAdvertisingAccess, sets toUseRussianNetwork, builds the ad
 * owners and may start an app-open load. composeAdProviderQueue then orders the services by
 * location, account and session. resolveUnitId turns an ADMOB_* id into the id a network expects,
 * using the companion tables or remote config keys. Remote config must be loaded before
 * ruProviders is first read.
 */
package yo.lib.mp.model

import K7.AdNetwork
import K7.AdNetworks
import L7.LocationInfoFactory
import M5.AdvertisingService
import M5.ServiceFactory
import consent.ConsentController
import j5.SessionStore
import log.DebugLogger
import rs.core.MpLogger
import yo.lib.mp.model.ad.AppOpenAdOwner
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.RewardedVideoOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.ad.YoAdvertisingFeatures

@Suppress("PropertyName")
class YoAdvertising {

    var myTargetAdvertising: AdvertisingService? = null
    var yandexAdvertising: AdvertisingService? = null

    var consentController: ConsentController? = null

    var toUseRussianNetwork = false
        private set
    var rewardedVideoOwner: RewardedVideoOwner? = null
    var interstitialOwner: InterstitialOwner? = null
    var nativeSplashOwner: NativeSplashAdOwner? = null
    var appOpenOwner: AppOpenAdOwner? = null

    val canRequestAds: Boolean get() = true
    /**
     * This is computed on first read and stays fixed afterwards, even if remote config changes. If
     * the config is not loaded yet it throws, and because a failed lazy initializer stores
     * nothing, the next read tries again.
     */
    val ruProviders: Array<AdvertisingService> by lazy {
        val model = YoModel
        if (!model.remoteConfig.isLoaded) {
            throw IllegalStateException("remote config is not loaded")
        }
        val json = model.remoteConfig.getString("ru_ad_providers") ?: ""
        val providerMap = mutableMapOf<String, AdvertisingService>()
        yandexAdvertising?.let { providerMap["yandex"] = it }
        myTargetAdvertising?.let { providerMap["myTarget"] = it }
        val providers = mutableListOf<AdvertisingService>()
        // Each trimmed name is removed from providerMap when it is found, so a name listed twice
        // is added only once, at its first position.
        for (part in json.split(",")) {
            providerMap.remove(part.trim())?.let { providers.add(it) }
        }
        providers.toTypedArray()
    }

    /**
     * In rd mode this returns true without reading remote config or checking the service.
     */
    fun areAppOpenAdsEnabled(): Boolean {
        if (MpLogger.rd) return true
        val model = YoModel
        val isEnabled = model.remoteConfig.getBoolean("app_open_ads")
        // This throws IllegalStateException if setupAdvertising has not yet set
        // YoAdvertisingAccess.advertising, even when the flag is false.
        checkNotNull(YoAdvertisingAccess.advertising)
        return isEnabled
    }

    val personizedAdsAllowed: Boolean
        get() {
            return true
        }


    /**
     * The branches are tried in order and the first match decides: primary-only region, then
     * toUseRussianNetwork, then mixed region, Belarus estimate or mixed session, then the single
     * default service.
     */
    fun composeAdProviderQueue(): Array<AdvertisingService> {
        val model = YoModel
        val locationInfo = LocationInfoFactory.get(model.locationManager.getSelectedLocationId())
        val info = SessionStore.current()
        SessionStore.update(info)
        if (locationInfo.isPrimaryOnlyRegion()) {
            return arrayOf(checkNotNull(YoAdvertisingAccess.primaryAdvertising))
        } else if (YoModel.ad.toUseRussianNetwork) {
            // An empty ruProviders is logged, not thrown, and the queue falls back to
            // YoAdvertisingAccess.advertising, or to an empty array if that is null.
            return if (this.ruProviders.isNotEmpty()) {
                this.ruProviders
            } else {
                DebugLogger.logException(IllegalStateException("ruProviders is empty"))
                listOfNotNull(YoAdvertisingAccess.advertising).toTypedArray()
            }
        } else if (locationInfo.isMixedProviderRegion() || model.licenseManager.isBelarusAccountEstimation || SessionStore.isMixedProviderSession()) {
            val queue = mutableListOf<AdvertisingService>()
            queue += ruProviders

            // It is inserted at index 0 after the others are appended, so ruProviders [a, b] gives
            // [advertising, a, b].
            queue.add(0, checkNotNull(YoAdvertisingAccess.advertising))
            return queue.toTypedArray()
        } else {
            return arrayOf(checkNotNull(YoAdvertisingAccess.advertising))
        }
    }

    /**
     * A missing user origin is only logged. Priority: forced Russian wins, then the HUAWEI network
     * turns it off, then a Russia account estimate takes the "ru_ads" value, else false.
     */
    fun initToUseRussianNetwork() {
        val model = YoModel
        if (!model.licenseManager.wasUserOriginDetected) {
            DebugLogger.logException(IllegalStateException("user origin is not detected yet"))
        }
        if (AdNetworks.isForcedRussian()) {
            this.toUseRussianNetwork = true
        } else if (AdNetworks.network == AdNetwork.HUAWEI) {
            this.toUseRussianNetwork = false
        } else if (model.licenseManager.isRussiaAccountEstimation) {
            this.toUseRussianNetwork = model.remoteConfig.getBoolean("ru_ads")
        } else {
            this.toUseRussianNetwork = false
        }
    }



    fun requestConsentController(): ConsentController {
        return checkNotNull(consentController)
    }

    /**
     * Test units map to fixed demo ids, real units map to remote config values, and any other id
     * maps to null. The first matching branch wins.
     */
    fun mapYandexBlockId(admobBlockId: String): String? {
        when (admobBlockId) {
            ADMOB_TEST_BANNER_ID -> {
                return "demo-banner-yandex"
            }
            ADMOB_BANNER_ID -> {
                return YoModel.remoteConfig.requireString("yandex_banner_id")
            }
            ADMOB_TEST_NATIVE_ID -> {
                return "demo-native-content-yandex"
            }
            ADMOB_EXIT_NATIVE_ID -> {
                return YoModel.remoteConfig.requireString("yandex_native_popup_id")
            }
            ADMOB_BANNER_RADAR_ID -> {
                return YoModel.remoteConfig.requireString("yandex_banner_radar_id")
            }
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID -> {
                return YoModel.remoteConfig.requireString("yandex_rewarded_video_id")
            }
            ADMOB_TEST_REWARDED_ID -> {
                return "demo-rewarded-yandex"
            }
            ADMOB_APP_OPEN_ID -> {
                return YoModel.remoteConfig.requireString("yandex_app_open_id")
            }
            else -> return null
        }
    }

    /**
     * There are three paths: "yandex" goes through mapYandexBlockId, networks listed in
     * networkToUnitMap use their table, and any other network id gets admobBlockId back unchanged.
     * In IS_TESTING mode the test id is tried first and the real id is the fallback, and an id
     * missing from admobUnitIdToTestIdMap throws.
     */
    fun resolveUnitId(networkId: String, admobBlockId: String): String {
        if (networkId == "yandex") {
            if (IS_TESTING) {
                val yandexId = admobUnitIdToTestIdMap[admobBlockId]
                    ?: throw IllegalStateException("Required value was null.")
                // For example, ADMOB_BANNER_ID becomes ADMOB_TEST_BANNER_ID and then
                // "demo-banner-yandex". A test id with no branch, such as
                // ADMOB_TEST_INTERSTITIAL_ID, falls through to the real id.
                mapYandexBlockId(yandexId)?.let { return it }
            }
            return mapYandexBlockId(admobBlockId) ?: throw IllegalStateException("Required value was null.")
        }
        val networkMap = networkToUnitMap[networkId]
        if (IS_TESTING) {
            val testId = admobUnitIdToTestIdMap[admobBlockId]
                ?: throw IllegalStateException("Required value was null.")
            if (networkMap == null) return testId
            if (networkId == "yandex") {
                mapYandexBlockId(testId)?.let { return it }
            }
            // For example, "huawei" with ADMOB_INTERSTITIAL_ID gives HUAWEI_TEST_INTERSTITIAL_ID.
            // "myTarget" with ADMOB_BANNER_ID finds ADMOB_TEST_BANNER_ID, which is the same string
            // as ADMOB_TEST_ADAPTIVE_BANNER_ID, and gives MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID
            // as text. A miss falls through to the real-id lookup.
            networkMap[testId]?.let { return it }
        }
        if (networkMap == null) {
            return admobBlockId
        }
        // A table without the id throws; for example, "myTarget" with ADMOB_INTERSTITIAL_ID throws
        // because its table never lists that id.
        return networkMap.get(admobBlockId)
            ?: throw IllegalStateException("Unit not found, admobBannerId=${admobBlockId}, networkId=${networkId}")
    }

    /**
     * The services are stored on YoModel.ad. YoAdvertisingAccess.advertising must be set before
     * areAppOpenAdsEnabled runs below, or that call throws.
     */
    fun setupAdvertising(serviceFactory: ServiceFactory) {
        val sex = YoModel.ad
        sex.yandexAdvertising = serviceFactory.createService("yandex")
        sex.myTargetAdvertising = serviceFactory.createService("myTarget")
        YoAdvertisingAccess.primaryAdvertising = serviceFactory.createPrimaryService()
        // advertising starts as the primary service, and composeAdProviderQueue puts it first or
        // alone in the queue.
        YoAdvertisingAccess.advertising = YoAdvertisingAccess.primaryAdvertising
        sex.initToUseRussianNetwork()
        val features = YoAdvertisingFeatures
        sex.consentController = features.createConsentController()
        sex.interstitialOwner = features.createInterstitialOwner()
        sex.nativeSplashOwner = features.createNativeSplashAdOwner()
        sex.rewardedVideoOwner = features.createRewardedVideoOwner()
        sex.appOpenOwner = features.createAppOpenAdOwner()
        // A load starts only for a free license with app-open ads enabled, and only when the owner
        // has neither an unexpired ad nor a load in progress, so running setup again does not
        // start a second load.
        if (sex.areAppOpenAdsEnabled() && sex.appOpenOwner != null && YoModel.licenseManager.isFree && sex.canRequestAds && !sex.appOpenOwner!!.isLoadedUnexpired && !sex.appOpenOwner!!.isLoading) {
            sex.appOpenOwner!!.load()
        }
    }

    companion object {
        const val ADMOB_PUBLISHER_ID = "pub-0000000000000000"

        const val ADMOB_BANNER_ID = "ca-app-pub-0000000000000000/0000000002"
        const val ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000004"
        const val ADMOB_NATIVE_LOCATION_SEARCH_ID = "ca-app-pub-0000000000000000/0000000006"
        const val ADMOB_EXIT_NATIVE_ID = "ca-app-pub-0000000000000000/0000000003"

        const val HUAWEI_BANNER_ID = "your-huawei-banner-id"
        const val HUAWEI_INTERSTITIAL_ID = "your-huawei-interstitial-id"
        const val HUAWEI_EXIT_NATIVE_ID = "your-huawei-exit-native-id"

        const val MINTEGRAL_BANNER_ID = "your-mintegral-banner-id"

        const val MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID = 794557
        const val MY_TARGET_RADAR_BANNER_SLOT_ID = 491112
        const val MY_TARGET_BANNER_SLOT_ID = 380512
        const val MY_TARGET_REWARDED_SLOT_ID = 389934
        const val MY_TARGET_NATIVE_SLOT_ID = 389931
        const val MY_TARGET_NATIVE_LOCATION_SEARCH_ID = 492817

        const val HUAWEI_TEST_BANNER_ID = "testw6vs28auh3"
        const val HUAWEI_TEST_INTERSTITIAL_ID = "testb4znbuh3n2"
        const val HUAWEI_TEST_REWARDED_ID = "testx9dtjwj8hp"
        const val HUAWEI_TEST_NATIVE_ID = "testy63txaom86"
        const val MY_TARGET_TEST_NATIVE_SLOT_ID = 6590
        const val MY_TARGET_TEST_REWARDED_SLOT_ID = 45101

        const val ADMOB_TEST_ADAPTIVE_BANNER_ID = "ca-app-pub-3940256099942544/9214589741"
        const val ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/9214589741"
        const val ADMOB_TEST_FIXED_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
        const val ADMOB_TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"
        const val ADMOB_TEST_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"
        const val ADMOB_TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"

        const val ADMOB_LANDSCAPE_REWARDED_VIDEO_ID = "ca-app-pub-0000000000000000/0000000005"
        const val HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID = "your-huawei-rewarded-video-id"

        const val ADMOB_APP_OPEN_ID = "ca-app-pub-0000000000000000/0000000001"
        const val ADMOB_TEST_APP_OPEN_ID = "ca-app-pub-3940256099942544/9257395921"

        const val ADMOB_BANNER_RADAR_ID = ""

        const val MY_TARGET_BANNER_SLOT_ID_1 = 380512
        const val MY_TARGET_BANNER_SLOT_ID_2 = 491112

        const val MY_TARGET_NATIVE_SLOT_ID_1 = 389931
        const val MY_TARGET_NATIVE_SLOT_ID_2 = 492817

        /**
         * This captures MpLogger.rd once, when the companion is initialised, and does not follow
         * later values.
         */
        @JvmField
        val IS_TESTING = MpLogger.rd
        /**
         * Several real ids share one test id; for example, both native ids map to
         * ADMOB_TEST_NATIVE_ID.
         */
        val admobUnitIdToTestIdMap: Map<String, String> = buildMap {
            put(ADMOB_BANNER_ID, ADMOB_TEST_BANNER_ID)
            put(ADMOB_BANNER_RADAR_ID, ADMOB_TEST_BANNER_ID)
            put(ADMOB_INTERSTITIAL_ID, ADMOB_TEST_INTERSTITIAL_ID)
            put(ADMOB_APP_OPEN_ID, ADMOB_TEST_APP_OPEN_ID)
            put(ADMOB_LANDSCAPE_REWARDED_VIDEO_ID, ADMOB_TEST_REWARDED_ID)
            put(ADMOB_EXIT_NATIVE_ID, ADMOB_TEST_NATIVE_ID)
            put(ADMOB_NATIVE_LOCATION_SEARCH_ID, ADMOB_TEST_NATIVE_ID)
        }
        /**
         * Each network's table maps ADMOB_* ids, both real and test, to that network's unit ids.
         * "yandex" has no table because resolveUnitId sends it to mapYandexBlockId. myTarget slots
         * are stored as decimal strings.
         */
        private val networkToUnitMap: Map<String, Map<String, String>> = buildMap {
            put("huawei", buildMap {
                put(ADMOB_BANNER_ID, HUAWEI_BANNER_ID)
                put(ADMOB_BANNER_RADAR_ID, HUAWEI_BANNER_ID)
                put(ADMOB_INTERSTITIAL_ID, HUAWEI_INTERSTITIAL_ID)
                put(ADMOB_LANDSCAPE_REWARDED_VIDEO_ID, HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID)
                put(ADMOB_EXIT_NATIVE_ID, HUAWEI_EXIT_NATIVE_ID)

                put(ADMOB_TEST_BANNER_ID, HUAWEI_TEST_BANNER_ID)
                put(ADMOB_TEST_INTERSTITIAL_ID, HUAWEI_TEST_INTERSTITIAL_ID)
                put(ADMOB_TEST_REWARDED_ID, HUAWEI_TEST_REWARDED_ID)
                put(ADMOB_TEST_NATIVE_ID, HUAWEI_TEST_NATIVE_ID)
            })
            put("myTarget", buildMap<String, String> {
                put(ADMOB_BANNER_ID, MY_TARGET_BANNER_SLOT_ID.toString())
                put(ADMOB_BANNER_RADAR_ID, MY_TARGET_RADAR_BANNER_SLOT_ID.toString())
                put(
                    ADMOB_LANDSCAPE_REWARDED_VIDEO_ID,
                    MY_TARGET_REWARDED_SLOT_ID.toString()
                )
                put(ADMOB_EXIT_NATIVE_ID, MY_TARGET_NATIVE_SLOT_ID.toString())
                put(
                    ADMOB_NATIVE_LOCATION_SEARCH_ID,
                    MY_TARGET_NATIVE_LOCATION_SEARCH_ID.toString()
                )

                put(ADMOB_TEST_ADAPTIVE_BANNER_ID, MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID.toString())
                put(ADMOB_TEST_REWARDED_ID, MY_TARGET_TEST_REWARDED_SLOT_ID.toString())
                put(
                    ADMOB_TEST_NATIVE_ID,
                    MY_TARGET_TEST_NATIVE_SLOT_ID.toString()
                )
            })
        }
    }
}
