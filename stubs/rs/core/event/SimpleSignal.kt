/*
 * Stand-in for the engine library's value-less signal: listeners take no argument (lambdas, function
 * references or SimpleListener objects) and are called in the order they were added.
 */
package rs.core.event

fun interface SimpleListener {
    fun onEvent()
}

class SimpleSignal {
    private val signal = Signal<Any?>()
    private val calls = HashMap<Any, (Any?) -> Unit>()

    fun add(listener: () -> Unit) = addKey(listener) { listener() }

    fun addListener(listener: SimpleListener) = addKey(listener) { listener.onEvent() }

    fun remove(listener: () -> Unit) = removeKey(listener)

    fun contains(listener: Any): Boolean = calls.containsKey(listener)

    fun removeListener(listener: SimpleListener) = removeKey(listener)

    fun removeAll() {
        signal.removeAll()
        calls.clear()
    }

    fun dispatch() = signal.dispatch(null)

    private fun addKey(key: Any, call: (Any?) -> Unit) {
        if (calls.containsKey(key)) return
        calls[key] = call
        signal.add(call)
    }

    private fun removeKey(key: Any) {
        calls.remove(key)?.let { signal.remove(it) }
    }
}
