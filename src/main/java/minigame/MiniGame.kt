/*
 * The mini game played over a window's GL view.
 */
package minigame

import gl.GlView

class MiniGame(val glView: GlView)
