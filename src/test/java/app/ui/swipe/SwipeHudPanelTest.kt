/*
 * Drags the main screen's HUD with synthetic RsMotionEvents dispatched on its onMotion signal. It
 * checks the HUD's y and open state, the screen's hudProgress, UiOptions.hud.isVisible and the
 * hint flag. The drag helper sends DOWN, MOVE and UP at a fixed x, then idles the looper.
 */
package app.ui.swipe

import android.os.Looper
import app.main.MainWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import rs.lib.mp.pixi.RsMotionEvent
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.lib.mp.model.options.UiOptions

@RunWith(RobolectricTestRunner::class)
class SwipeHudPanelTest {
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun drag(panel: SwipeHudPanel, fromY: Float, toY: Float) {
        panel.onMotion.dispatch(RsMotionEvent(RsMotionEvent.DOWN, 10f, fromY, true))
        panel.onMotion.dispatch(RsMotionEvent(RsMotionEvent.MOVE, 10f, toY, true))
        panel.onMotion.dispatch(RsMotionEvent(RsMotionEvent.UP, 10f, toY, false))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun draggingTheHudHidesAndOpensItAndSavesTheOption() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val win: MainWindow = (controller.get().supportFragmentManager.findFragmentById(R.id.main_content) as MainFragment).win
        val screen = win.glView.ui.mainScreen
        val hud = screen.hud
        assertTrue(hud.isOpen)

        // A short drag up falls back open; its progress was reported on the way.
        hud.onMotion.dispatch(RsMotionEvent(RsMotionEvent.DOWN, 10f, 500f, true))
        hud.onMotion.dispatch(RsMotionEvent(RsMotionEvent.MOVE, 10f, 400f, true))
        // Moving up by 100 gives progress 0.75, which is 1 - 100/400.
        assertEquals(0.75f, screen.hudProgress)
        // The HUD follows the finger by the same 100.
        assertEquals(-100f, hud.y)
        hud.onMotion.dispatch(RsMotionEvent(RsMotionEvent.UP, 10f, 400f, false))
        assertTrue(hud.isOpen)
        assertEquals(0f, hud.y)

        // A 300 drag up closes the HUD. It saves the hidden state in UiOptions and shows the hint.
        drag(hud, 500f, 200f)
        assertFalse(hud.isOpen)
        assertEquals(0f, screen.hudProgress)
        assertFalse(UiOptions.hud.isVisible)
        assertTrue(screen.isHudHintShown)

        // A 350 drag down reopens it and saves the visible state.
        drag(hud, 100f, 450f)
        assertTrue(hud.isOpen)
        assertEquals(1f, screen.hudProgress)
        assertTrue(UiOptions.hud.isVisible)

        // Two-finger gestures are not drags.
        hud.onMotion.dispatch(RsMotionEvent(RsMotionEvent.DOWN, 10f, 500f, true, 2))
        hud.onMotion.dispatch(RsMotionEvent(RsMotionEvent.MOVE, 10f, 100f, true, 2))
        assertEquals(0f, hud.y)
    }
}
