/*
 * The game screen over a window's GL view: it shows the game of one item (setItemId) until
 * disposed.
 */
package game

import gl.GlView

class GameView(val glView: GlView) {
    var itemId: String? = null
        private set
    var isDisposed = false
        private set

    fun setItemId(id: String) {
        itemId = id
    }

    fun dispose() {
        isDisposed = true
    }
}
