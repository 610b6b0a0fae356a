/*
 * Wraps a SaveableStateRegistry and a SaveableStateHolder so that lazy items keep their saved
 * state while composed and lose it once they leave. Registry calls pass straight through to the
 * wrapped registry, and per-key state comes from the wrapped holder. Each SaveableStateProvider
 * call runs a DisposableEffect that marks its key unused on disposal and in use again on re-entry.
 * performSave clears state for keys still marked unused before collecting values. The companion
 * Saver rebuilds the holder from a restored map.
 */
package lazy.saveable

import androidx.collection.MutableScatterSet
import androidx.collection.mutableScatterSetOf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.Saver

internal class LazySaveableStateHolder public constructor(
    private val registry: SaveableStateRegistry,
    private val stateHolder: SaveableStateHolder,
    ) : SaveableStateRegistry, SaveableStateHolder{
    public override fun canBeSaved(value: Any): Boolean {
        return registry.canBeSaved(value)
    }

    public override fun registerProvider(key: String, valueProvider: () -> Any?): SaveableStateRegistry.Entry {
        return registry.registerProvider(key, valueProvider)
    }

    // Drops the state of keys that are no longer composed before saving.
    public override fun performSave(): Map<String, List<Any?>> {
        // Keys enter usedKeys only when their provider's effect is disposed and leave it when
        // composed again, so state is removed only for keys absent at save time.
        usedKeys.forEach(stateHolder::removeState)
        return registry.performSave()
    }

    public override fun consumeRestored(key: String): Any? {
        return registry.consumeRestored(key)
    }

    public override fun removeState(key: Any) {
        stateHolder.removeState(key)
    }

    @Composable
    public override fun SaveableStateProvider(key: Any, content: @Composable () -> Unit) {
        stateHolder.SaveableStateProvider(key, content)
        // The effect is keyed on key, so a changed key disposes the previous run and marks the old
        // key unused.
        DisposableEffect(key) {
            registerKey(key = key)
        }
    }

    /**
     * Holds keys whose provider is currently out of composition, despite the name.
     */
    private val usedKeys: MutableScatterSet<Any> = mutableScatterSetOf()

    /**
     * Builds a fresh registry from restored values; saveability is checked against the parent
     * registry when one exists, otherwise every value is accepted.
     */
    public constructor(
        registry: SaveableStateRegistry?,
        restored: Map<String, List<Any?>>?,
        stateHolder: SaveableStateHolder,
    ) : this(
        registry = SaveableStateRegistry(restored) { canSave(registry, it) },
        stateHolder = stateHolder,
    )

    private fun registerKey(key: Any): DisposableEffectResult {
        // A key that returns to composition must leave the set, or performSave would discard its
        // state.
        usedKeys.remove(key)
        return ProviderHandle(key)
    }

    private inner class ProviderHandle(private val key: Any) : DisposableEffectResult {
        override fun dispose() {
            usedKeys.add(key)
        }
    }

    public companion object Companion {
        public fun makeSaver(
            registry: SaveableStateRegistry?,
            stateHolder: SaveableStateHolder,
        ): Saver<LazySaveableStateHolder, Map<String, List<Any?>>> {
            // An empty save map becomes null, so nothing is stored when no item has state.
            return Saver(
                save = { it.performSave().ifEmpty { null } },
                restore = {
                    LazySaveableStateHolder(registry, it, stateHolder)
                },
            )
        }

        private fun canSave(registry: SaveableStateRegistry?, value: Any) =
            if (registry != null) {
                registry.canBeSaved(value)
            } else {
                true
            }
    }
}
