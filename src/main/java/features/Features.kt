/*
 * Which of the app's features this build has: the alarm list, and rewarded video ads (on when the
 * ad service has a rewarded video owner).
 */
package features

import yo.lib.mp.model.YoModel

object Features {
    fun isAlarmEnabled(): Boolean = true

    fun isRewardedVideoEnabled(): Boolean = YoModel.ad.rewardedVideoOwner != null
}
