/*
 * Stand-in for the engine's swipe release event: whether the release turns the swipe to another
 * state than the one the drag started in.
 */
package widget

class SwipeEvent(private val flip: Boolean) {
    fun isFlip(): Boolean = flip
}
