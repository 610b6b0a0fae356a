/*
 * Stand-in for a loaded rewarded video: show opens it, grants the reward (watched to the end) and
 * closes it, on the main thread; nothing is played.
 */
package ads

import M5.AdvertisingService
import android.app.Activity

class RewardedAd(val unitId: String) {
    fun show(activity: Activity, callback: RewardedAdCallback2) {
        AdvertisingService.post {
            callback.onRewardedAdOpened()
            callback.onUserEarnedReward(RewardItem("reward", 1))
            callback.onRewardedAdClosed()
        }
    }
}
