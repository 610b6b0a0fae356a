/*
 * Runs one game at a time over a window's GL view: the current game, until it ends.
 */
package app.window2

import gl.GlView

class GameController(val glView: GlView) {
    var currentGame: Any? = null
        private set

    fun startGame(game: Any) {
        currentGame = game
    }

    fun onGameFinished(game: Any) {
        if (currentGame === game) currentGame = null
    }
}
