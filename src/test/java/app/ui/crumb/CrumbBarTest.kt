/*
 * Lays out a CrumbBar on a Stage with dpi scale 2 and checks its children's positions, its height
 * and its alpha as the crumb count, selection and enabled state change. validate() is called after
 * each round of setters so the layout is applied before the values are read.
 */
package app.ui.crumb

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.SubTexture

@RunWith(RobolectricTestRunner::class)
class CrumbBarTest {
    @Test
    fun laysOutCrumbsAroundTheCentreAndTrimsThem() {
        val stage = Stage().apply { getUiManager().setDpiScale(2f) }
        val bar = CrumbBar()
        stage.addChild(bar)
        bar.setSize(100f, 0f, false)
        bar.setCrumbTexture(SubTexture(10f, 10f))
        bar.setSelectedTexture(SubTexture(12f, 12f))
        bar.setCrumbCount(4)
        bar.setSelectedIndex(1)
        bar.validate()

        // Three plain crumbs, then the selected one; slots 0, 2, 3 take the plain ones in order.
        val kids = bar.getChildren()
        assertEquals(4, kids.size)
        // Slots are 32 apart: the plain crumbs at 61 and 93 sit one slot apart. The selected
        // crumb, 2 wider, sits 1 left of where a plain crumb would (29).
        assertEquals(listOf(-3f, 61f, 93f, 28f), kids.map { it.x })
        // The larger selected texture sits 1 higher, which keeps the centres level.
        assertEquals(listOf(3f, 3f, 3f, 2f), kids.map { it.y })
        assertEquals(22f, bar.height)
        assertEquals(1f, bar.alpha)

        // An odd count sits centred: 3 slots at -1, 0, +1 times the spacing around x 50.
        bar.setCrumbCount(3)
        bar.validate()
        // With three slots the selected crumb is still index 1, so it is the middle child's slot.
        // It comes last in the child list.
        assertEquals(listOf(13f, 77f, 44f), bar.getChildren().map { it.x })

        bar.setCrumbCount(2)
        bar.isEnabled = false
        bar.validate()
        assertEquals(2, bar.getChildren().size)
        // Disabling the bar halves its alpha, and the count change drops one child.
        assertEquals(0.5f, bar.alpha)
    }
}
