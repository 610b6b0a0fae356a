/*
 * The culture the village is dressed for (the humans' skins follow it); onChange fires with the
 * controller whenever it switches.
 */
package culture

import rs.core.event.Signal

class CultureController {
    val onChange = Signal<CultureController>()

    var id: String = "default"
        private set

    fun isDefault(): Boolean = id == "default"

    fun setId(value: String) {
        if (id == value) return
        id = value
        onChange.dispatch(this)
    }
}
