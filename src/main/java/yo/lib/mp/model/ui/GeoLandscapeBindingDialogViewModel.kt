/*
 * The geo landscape binding dialog's state: the location it is for and the binding selected in it.
 */
package yo.lib.mp.model.ui

import rs.core.event.Signal

class GeoLandscapeBindingDialogViewModel(val locationId: String) {
    val selectedId = Value()

    class Value {
        val onChange = Signal<String?>()
        var value: String? = null
            private set

        fun setValue(v: String?) {
            value = v
            onChange.dispatch(v)
        }
    }
}
