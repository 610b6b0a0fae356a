/*
 * Checks LazySaveableStateHolder against a stub inner holder that renders content directly and
 * records every key passed to removeState. A small Compose tree provides one saveable slot per key
 * in a snapshot list. Removing a key, re-adding it and saving each time shows which keys' state is
 * dropped. Restored values and providers are checked through consumeRestored, registerProvider,
 * performSave and the saver's restore.
 */
package lazy.saveable

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LazySaveableStateHolderTest {
    private val removed = mutableListOf<Any>()
    /**
     * The stub keeps no state and only logs removals, so removed lists exactly the keys the holder
     * dropped.
     */
    private val items = object : SaveableStateHolder {
        @Composable
        override fun SaveableStateProvider(key: Any, content: @Composable () -> Unit) = content()
        override fun removeState(key: Any) { removed += key }
    }

    @Test
    fun saveDropsStateOfItemsOutOfCompositionAndRestoresValues() {
        val holder = LazySaveableStateHolder(null, mapOf("x" to listOf<Any?>(1)), items)
        val keys = mutableStateListOf("a", "b")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            keys.forEach { holder.SaveableStateProvider(it) {} }
        }
        ShadowLooper.idleMainLooper()
        keys.remove("b")
        // Idling lets Compose recompose after the list change, so "b" has left composition before
        // the save.
        ShadowLooper.idleMainLooper()
        assertEquals(1, holder.consumeRestored("x"))
        holder.registerProvider("y") { 2 }
        // The saved map holds only the registered provider's value, because "x" was already
        // consumed.
        assertEquals(mapOf("y" to listOf<Any?>(2)), holder.performSave())
        assertEquals(listOf<Any>("b"), removed)
        keys.add("b")
        ShadowLooper.idleMainLooper()
        holder.performSave()
        // The second save, made after "b" has returned, adds no further removal.
        assertEquals(listOf<Any>("b"), removed)

        val restored = LazySaveableStateHolder.makeSaver(null, items).restore(mapOf("z" to listOf<Any?>(3)))!!
        assertEquals(3, restored.consumeRestored("z"))
    }
}
