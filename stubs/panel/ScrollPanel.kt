/*
 * Stand-in for the engine's scroll panel: only its listener type, told when the panel opens or
 * closes.
 */
package panel

class ScrollPanel {
    interface Listener {
        fun onStateChange(value: Boolean)
    }
}
