/*
 * The build's features: purchases go through the store (the billing stand-in, which answers
 * unpaid), the temperature notification in the status bar is on, the alarm list is in, and
 * rewarded video ads are on when the ad service has a rewarded video owner.
 */
package features

import yo.lib.mp.model.YoModel

object Features {
    fun isBillingEnabled(): Boolean = true

    @JvmField
    val TEMPERATURE_NOTIFICATION = true

    fun isAlarmEnabled(): Boolean = true

    fun isRewardedVideoEnabled(): Boolean = YoModel.ad.rewardedVideoOwner != null
}
