/*
 * Stand-in for the engine library's event: a type name that listeners tell events apart by, and an
 * optional payload (data).
 */
package rs.core.event

open class Event @JvmOverloads constructor(@JvmField val type: String, @JvmField val data: Any? = null) {
    companion object {
        @JvmStatic
        fun defaultType(): String = "event"
    }
}
