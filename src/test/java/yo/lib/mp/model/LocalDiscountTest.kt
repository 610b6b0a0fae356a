/*
 * Checks LocalDiscount's activity rule, percent lookup and JSON round trip. An expiry set from a
 * day count makes the discount active, and writeJson followed by readJson restores its id and
 * expiry. A discount without an expiry is inactive and writes nothing.
 */
package yo.lib.mp.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDiscountTest {
    @Test
    fun keepsPercentAndExpiryAndReadsBackFromJson() {
        val discount = LocalDiscount()
        discount.yearDiscountId = "yearly_40_off"
        discount.initWithDurationDays(7)
        assertTrue(discount.isActive())
        // The expiry must lie beyond now plus 7 × 86 400 000 = 604 800 000 ms.
        assertTrue(discount.expirationGmt > System.currentTimeMillis() + 7 * 86400000L)
        assertEquals(40, discount.getValuePercent())

        val root = LinkedHashMap<String, JsonElement>()
        discount.writeJson(root)
        val read = LocalDiscount()
        read.readJson(JsonObject(root))
        assertEquals("yearly_40_off", read.yearDiscountId)
        // Expiries are compared in whole seconds, since the JSON round trip may not keep
        // sub-second precision.
        assertEquals(discount.expirationGmt / 1000, read.expirationGmt / 1000)
        assertTrue(read.isActive())
    }

    @Test
    fun unsetOrPastExpiryIsInactiveAndWritesNothing() {
        val discount = LocalDiscount()
        assertFalse(discount.isActive())
        val root = LinkedHashMap<String, JsonElement>()
        discount.writeJson(root)
        assertTrue(root.isEmpty())
        discount.expirationGmt = System.currentTimeMillis() - 1000
        assertFalse(discount.isActive())
    }

    @Test(expected = IllegalStateException::class)
    fun unknownIdHasNoPercent() {
        val discount = LocalDiscount()
        // An id with no known percent makes getValuePercent throw IllegalStateException.
        discount.yearDiscountId = "monthly_10_off"
        discount.getValuePercent()
    }
}
