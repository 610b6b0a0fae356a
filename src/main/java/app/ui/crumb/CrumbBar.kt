/*
 * Lays out a centred row of crumb sprites, one per step, with the selected step drawn using its
 * own texture. The setters only store values and call invalidate(), and doLayout() then makes the
 * sprite list match crumbCount. It removes or creates plain sprites, attaches the selected sprite,
 * spaces all of them evenly around the horizontal centre, and resizes the bar to fit.
 */
package app.ui.crumb

import rs.lib.mp.pixi.CrumbSprite
import rs.lib.mp.pixi.SubTexture
import widgets.BaseContainer

class CrumbBar : BaseContainer() {
    override val tag: String = "CrumbBar"
    /**
     * Holds only the plain sprites, so after a layout its size is crumbCount - 1. The selected
     * sprite is stored separately in selectedCrumb.
     */
    private val crumbs = ArrayList<CrumbSprite>()

    private var crumbCount = 0
    private var selectedIndex = 0
    /**
     * Must be set through setSelectedTexture before a layout with two or more crumbs and a valid
     * selectedIndex reaches the selected-sprite step. Otherwise the lateinit access throws.
     */
    private lateinit var selectedCrumb: CrumbSprite
    private var crumbTexture: SubTexture? = null


    override fun doLayout() {
        val uiScale = requireStage().getUiManager().getDpiScale()
        // Until a plain texture is set, layout does nothing at all.
        val crumbTexture = this.crumbTexture ?: return
        var firstIndexToAdd = crumbs.size
        // Drop surplus crumbs, keeping crumbCount - 1 plain ones besides the selected one
        if (crumbCount != 0 && crumbCount - 1 < crumbs.size) {
            for (i in crumbCount - 1 until firstIndexToAdd) {
                val child = crumbs.removeAt(firstIndexToAdd - 1)
                removeChild(child)
                --firstIndexToAdd
            }
        }
        // With one crumb or none, layout stops after trimming and no positions are computed.
        if (crumbCount <= 1) return
        if (crumbCount - 1 > firstIndexToAdd) {
            for (i in firstIndexToAdd until crumbCount - 1) {
                val crumb = CrumbSprite(crumbTexture)
                crumbs.add(crumb)
                addChild(crumb)
            }
        }
        // An out-of-range selection leaves the sprites created but not positioned or sized.
        if (selectedIndex >= crumbCount) return
        if (selectedCrumb.parent == null) {
            addChild(selectedCrumb)
        }
        val maxCrumbY = 4f * uiScale
        val spaceX = 16f * uiScale
        var y = maxCrumbY
        var crumbIndex = 0
        // Walks every slot. The selected slot takes selectedCrumb, and the other slots take plain
        // sprites in list order through crumbIndex. For example, with count 4 and selectedIndex 1,
        // slots 0, 2 and 3 get crumbs[0], crumbs[1] and crumbs[2].
        for (i in 0 until crumbCount) {
            val crumb: CrumbSprite
            if (selectedIndex == i) {
                crumb = selectedCrumb
            } else {
                crumb = crumbs.get(crumbIndex)
                crumbIndex++
            }
            // With count 4, count / 2 is 2, so the slot offsets are -1.5, -0.5, 0.5 and 1.5 times
            // spaceX, which is symmetric around width / 2; with count 3 they are -1, 0 and 1.
            crumb.x = Math.floor((width / 2 + (i - crumbCount / 2f + 0.5) * spaceX - crumb.width / 2).toDouble()).toFloat()
            crumb.y = Math.floor((y - crumb.height / 2).toDouble()).toFloat()
        }
        // The bar height becomes 4 * uiScale plus the selected sprite's height plus 2.
        y += selectedCrumb.height + 2.0f
        this.setSize(width, y, false)
        // A bar that is disabled in the world is drawn at half opacity.
        alpha = if (this.isWorldEnabled) 1.0f else 0.5f
    }

    fun setCrumbCount(count: Int) {
        if (crumbCount == count) return
        crumbCount = count
        invalidate()
    }

    fun setCrumbTexture(texture: SubTexture?) {
        crumbTexture = texture
        invalidate()
    }

    fun setSelectedTexture(subTexture: SubTexture) {
        if (::selectedCrumb.isInitialized && selectedCrumb.parent != null) {
            removeChild(selectedCrumb)
        }
        selectedCrumb = CrumbSprite(subTexture)
        invalidate()
    }

    fun setSelectedIndex(value: Int) {
        if (selectedIndex == value) return
        selectedIndex = value
        invalidate()
    }

    companion object {
    }
}
