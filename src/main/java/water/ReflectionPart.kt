/*
 * A landscape part that reflects the landscape in the water object at path: its reflection holds a
 * main water sheet and any further sheets that subclasses build in initSheets (once, on first
 * attach). On attach and on every full, landscape or weather change each sheet but the last is
 * updated by updateSheet and the last by updateLastSheet. Water counts as frozen in winter unless
 * it is warmer than 0 degrees.
 */
package water

import geom.Rectangle
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

enum class ReflectionType {
    WATER
}

open class ReflectionPart(private val path: String, name: String?) : LandscapePart(name) {
    class Reflection {
        var target: DisplayObject? = null
            private set
        var clipRect: Rectangle? = null
            private set
        val sheets = ArrayList<WaterSheet>()

        fun setTarget(value: DisplayObject) {
            target = value
        }

        fun setClipRect(value: Rectangle) {
            clipRect = value
        }

        fun setMainSheet(sheet: WaterSheet) {
            if (sheets.isEmpty()) sheets.add(sheet) else sheets[0] = sheet
        }

        fun addSheet(sheet: WaterSheet) {
            sheets.add(sheet)
        }

        fun getLastSheet(): WaterSheet? = sheets.lastOrNull()
    }

    private val reflection = Reflection()
    private var reflectionType = ReflectionType.WATER
    private var maxDistance = Float.NaN
    private var distanceRange = 0f..0f
    var isDetailed = true
    var displayObject: DisplayObject? = null
        private set

    fun getReflection(): Reflection = reflection

    fun setReflectionType(value: ReflectionType) {
        reflectionType = value
    }

    fun setMaxDistance(value: Float) {
        maxDistance = value
    }

    fun setDistanceRange(min: Float, max: Float) {
        distanceRange = min..max
    }

    fun isFrozen(): Boolean {
        val context = getLandscapeContext()
        return context.getSeasonInfo().getSeasonId() == "winter" && !(context.getTemperature() > 0f)
    }

    fun copySheet(sheet: WaterSheet): WaterSheet = sheet.copy()

    protected open fun initSheets() {
    }

    protected open fun updateSheet(msheet: WaterSheet) {
    }

    protected open fun updateLastSheet() {
    }

    private fun updateSheets() {
        val sheets = reflection.sheets
        for (i in 0 until sheets.size - 1) updateSheet(sheets[i])
        if (sheets.isNotEmpty()) updateLastSheet()
    }

    override fun doAttach() {
        displayObject = DisplayUtil.findChild(getContainer(), path)
        if (reflection.sheets.isEmpty()) initSheets()
        updateSheets()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.landscapeChanged || delta.weather != null) updateSheets()
    }
}
