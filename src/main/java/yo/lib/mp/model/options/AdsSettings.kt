/*
 * Ad settings: when the post-splash interstitial was last shown and when the user last chose to
 * buy unlimited from it (0 = never). Callers reach the one instance as AdsSettings.INSTANCE.
 */
package yo.lib.mp.model.options

import yo.core.options.longPref

class AdsSettings private constructor() {
    var psiDisplayTimestamp by longPref("ads_psiDisplayTimestamp", 0L)
        private set
    var psiBuyUnlimitedTimestamp by longPref("ads_psiBuyUnlimitedTimestamp", 0L)

    fun timestampPsiDisplay() {
        psiDisplayTimestamp = System.currentTimeMillis()
    }

    fun timestampPsiBuyUnlimited() {
        psiBuyUnlimitedTimestamp = System.currentTimeMillis()
    }

    companion object {
        @JvmField
        val INSTANCE = AdsSettings()
    }
}
