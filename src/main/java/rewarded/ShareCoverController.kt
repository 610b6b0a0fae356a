/*
 * Runs one rewarded video for an activity: start shows the video (or waits for one to load) through
 * the rewarded view model, which reports the result on its onFinish; dispose drops it.
 */
package rewarded

import android.app.Activity
import yo.lib.mp.model.ad.AndroidRewardedVideoOwner
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

class ShareCoverController(private val activity: Activity) {
    val rewardedViewModel = RewardedVideoWithFallbackViewModel()

    init {
        rewardedViewModel.onShowRewardedVideo.add {
            (rewardedViewModel.rewardedVideoOwner as AndroidRewardedVideoOwner).showAd(activity)
        }
    }

    fun start() {
        rewardedViewModel.show()
    }

    fun dispose() {
        rewardedViewModel.dispose()
    }
}
