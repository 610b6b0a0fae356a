/*
 * Checks that LocationSearchMapper maps NONE to resource id 0, and maps every other search kind to
 * a distinct id that the application can load as a drawable.
 */
package locationsearch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.location.ui.mp.search.SearchEntry

@RunWith(RobolectricTestRunner::class)
class LocationSearchMapperTest {
    @Test
    fun eachKindButNoneHasItsOwnIcon() {
        val kinds = SearchEntry.Kind.values().filter { it != SearchEntry.Kind.NONE }
        val ids = kinds.map { LocationSearchMapper.resourceFor(it) }
        assertEquals(0, LocationSearchMapper.resourceFor(SearchEntry.Kind.NONE))
        // A set as large as the kind list means no two kinds share an icon.
        assertEquals(kinds.size, ids.toSet().size)
        ids.forEach { assertNotNull(RuntimeEnvironment.getApplication().getDrawable(it)) }
    }
}
