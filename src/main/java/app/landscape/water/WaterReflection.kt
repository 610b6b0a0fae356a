/*
 * Animates the water reflection of "water_mc/waterPart_mc". On attach it targets the sibling
 * "reflection_mc". initSheets clips to the scaled waterRect and builds a main WaterSheet, plus a
 * thin second sheet when isDetailed is set. On each update every sheet gets a strength and wind
 * factor derived from the current wind speed; the strength is 0 while frozen.
 */
package app.landscape.water

import geom.Rectangle
import host.Host
import lib.math.Interpolator
import lib.math.InterpolatorPoint
import math.MathUtil
import water.ReflectionPart
import water.ReflectionType
import water.WaterSheet

internal class WaterReflection : ReflectionPart("water_mc/waterPart_mc", null) {

    /**
     * Strength peaks at wind 10 (0.004), is 0.002 in calm and drops to 0.001 at 15.
     */
    private val waterStrength: Interpolator<Float> = Interpolator(arrayOf(InterpolatorPoint(0.0f, 0.002f), InterpolatorPoint(10.0f, 0.004f), InterpolatorPoint(15.0f, 0.001f)))

    init {
        setReflectionType(ReflectionType.WATER)
    }

    private fun computeWindScale(): Float {
        val wind = getLandscapeContext().getWindSpeed()
        return MathUtil.map(wind, 0f, 20f, 0.4f, 0.7f)
    }

    private fun computeWaterStrength(): Float {
        val wind = getLandscapeContext().getWindSpeed()
        if (this.isFrozen()) return 0f
        // Only the magnitude of the wind speed is used, so a negative speed counts the same as a
        // positive one.
        val value = Math.abs(wind)
        // At wind 10 this gives 0.004, which becomes 0.0006 after the 0.15 factor.
        val f = waterStrength.interpolate(value) as Float
        return f * 0.15f
    }

    override fun doAttach() {
        super.doAttach()
        val parent = checkNotNull(this.displayObject).requireParent()
        val reflection = parent.getChildByNameOrNull("reflection_mc")
        // Without a "reflection_mc" sibling, the method returns before the target and the maximum
        // distance are set.
        if (reflection == null) return
        this.getReflection().setTarget(reflection)
        setMaxDistance(400f)
    }

    override fun initSheets() {
        val waterRectLocal = waterRect
        // The rectangle is scaled on every axis; at scale 2 it starts at x 660 and is 1380 wide
        // and 150 high.
        val r = Rectangle((waterRectLocal.getX() * getScale()), (waterRectLocal.getY() * getScale()), (waterRectLocal.getWidth() * getScale()), (waterRectLocal.getHeight() * getScale()))

        getReflection().setClipRect(r)
        setDistanceRange(400f, 1500f)

        val texture = Host.getInstance().getRenderer().getResources().getWaterTexture()
        val sheet = WaterSheet(texture)
        getReflection().setMainSheet(sheet)
        sheet.setGap(5f * getScale())
        sheet.periodMs = 1800L
        sheet.velocity = 120f
        sheet.setDirection(120f)
        sheet.setWidth(210f * getScale())
        sheet.setX(500f * getScale())
        sheet.setHeight(700f * getScale())
        sheet.setAlphaPercent(100f)
        sheet.setDistance(420f)

        if (isDetailed) {
            // The detail sheet copies the main sheet but is only 40 units high (times the scale)
            // and moves at velocity 20 instead of 120.
            val detailSheet = copySheet(sheet)
            detailSheet.setHeight(40f * getScale())
            detailSheet.setDistance(420f)
            detailSheet.velocity = 20f
            getReflection().addSheet(detailSheet)
        }
    }

    override fun updateSheet(msheet: WaterSheet) {
        // Non-last sheets get four times the strength of the last sheet; at wind 10 that is
        // 0.0024.
        msheet.setStrength(computeWaterStrength() * 4f)
        msheet.setWindFactor(computeWindScale())
    }

    override fun updateLastSheet() {
        val last = checkNotNull(getReflection().getLastSheet())
        last.setStrength(computeWaterStrength())
        last.setWindFactor(computeWindScale())
    }

    companion object {
        /**
         * Spans x 330 to 1020 (690 wide) and is 75 high, before scaling.
         */
        private val waterRect = Rectangle(330f, 0f, (1020f - 330f), 75f)
    }
}
