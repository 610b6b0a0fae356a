/*
 * Shows the loaded rewarded video and records whether the user earned the reward during that
 * showing. On close the owner drops the used ad, starts loading the next one and fires onAdClosed.
 * onRewarded fires when the reward is granted.
 */
package yo.lib.mp.model.ad

import android.app.Activity

import ads.RewardItem
import ads.RewardedAdCallback2

class AndroidRewardedVideoOwner(id: String) : RewardedVideoOwner(id) {

    /**
     * Show currently loaded ad.
     */
    fun showAd(activity: Activity) {
        // This resets the flag so that rewarded covers only this showing. Only onUserEarnedReward
        // sets it back to true.
        rewarded = false
        val rewardedAd = checkNotNull(rewardedAd)
        val adCallback = object : RewardedAdCallback2() {

            override fun onRewardedAdClosed() {
                log("onRewardedVideoAdClosed")
                this@AndroidRewardedVideoOwner.rewardedAd = null
                load()
                onAdClosed.dispatch(null)
            }

            override fun onRewardedAdFailedToShow(errorCode: Int) {
                log("onRewardedAdFailedToShow()")
            }

            override fun onRewardedAdOpened() {
                log("onRewardedVideoAdOpened")
            }

            override fun onUserEarnedReward(reward: RewardItem) {
                log("onRewarded")
                rewarded = true
                onRewarded.dispatch(null)
            }
        }
        // A failure to show is only logged: rewardedAd stays set and no signal fires.
        rewardedAd.show(activity, adCallback)
    }
}
