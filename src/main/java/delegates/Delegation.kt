/*
 * Property delegates that tell the owner about changes: observable runs its callback with the new
 * value on every real change, observableChange with the old and the new value.
 */
package delegates

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object Delegation {
    fun <T> observable(initial: T, onChange: (T) -> Unit): ReadWriteProperty<Any?, T> =
        observableChange(initial) { _, new -> onChange(new) }

    fun <T> observableChange(initial: T, onChange: (T, T) -> Unit): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            private var value = initial

            override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                val old = this.value
                if (old == value) return
                this.value = value
                onChange(old, value)
            }
        }
}
