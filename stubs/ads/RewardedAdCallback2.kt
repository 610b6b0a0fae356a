/*
 * Stand-in for the ad network's callback of a shown rewarded video.
 */
package ads

abstract class RewardedAdCallback2 {
    open fun onRewardedAdOpened() {}

    open fun onUserEarnedReward(reward: RewardItem) {}

    open fun onRewardedAdClosed() {}

    open fun onRewardedAdFailedToShow(errorCode: Int) {}
}
