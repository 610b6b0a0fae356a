/*
 * The screen a SwipeHudPanel sits on: it hears the HUD's drag progress (1 = open, 0 = hidden),
 * its release and its settling, and gives the content mode and the HUD hint that the panel shows
 * on the first hide.
 */
package app.ui.swipe

interface Screen {
    fun onHudProgress(progress: Float)

    fun onHudSwipeReleased(progress: Float, flip: Boolean)

    fun onHudSwipeSettled(progress: Float)

    fun content(): Content

    interface Content {
        fun mode(): Int

        fun view(): View
    }

    interface View {
        fun hudHint(): Hint
    }

    interface Hint {
        fun show()
    }
}
