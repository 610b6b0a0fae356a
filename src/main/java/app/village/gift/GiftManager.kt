/*
 * The gifts lying in the village: a gift is added when it is placed, found by its recipient's
 * name, and removed when that recipient unwraps it.
 */
package app.village.gift

class GiftManager {
    private val gifts = ArrayList<Gift>()

    fun add(gift: Gift) {
        gifts.add(gift)
    }

    fun findFor(recipient: String): Gift? = gifts.firstOrNull { it.recipient == recipient && !it.isDisposed() }

    fun remove(gift: Gift) {
        gifts.remove(gift)
    }
}
