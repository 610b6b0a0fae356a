/*
 * How a rewarded-video request ended: 1 rewarded, 2 closed without the reward, 3 an interstitial
 * shown instead was closed, 4 no ad came within the wait.
 */
package yo.lib.mp.model.ad

data class RewardedVideoResult(val value: Int)
