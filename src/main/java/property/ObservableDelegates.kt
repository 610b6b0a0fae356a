/*
 * Property delegate that calls back with the new value whenever the value changes.
 */
package property

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object ObservableDelegates {
    fun <T> observable(initial: T, onChange: (T) -> Unit): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            private var value = initial

            override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                if (this.value == value) return
                this.value = value
                onChange(value)
            }
        }
}
