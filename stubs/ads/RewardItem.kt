/*
 * Stand-in for the reward a rewarded video grants.
 */
package ads

class RewardItem(val type: String, val amount: Int)
