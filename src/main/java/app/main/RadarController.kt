/*
 * The window's weather radar: available when a radar service is set (yo.radarServer); open()
 * shows a dialog with the radar tile (zoom 6, this hour) that covers the shown location.
 */
package app.main

import android.app.AlertDialog
import android.widget.ImageView
import i18n.StringUtils as I18n
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import yo.lib.mp.model.radar.RadarTileClient

class RadarController(private val window: MainWindow) {
    fun isAvailable(): Boolean = System.getProperty("yo.radarServer") != null

    fun open() {
        val info = checkNotNull(window.model.location.info) { "no location" }
        val lat = info.earthPosition.latitude * PI / 180
        val n = 1 shl ZOOM
        val x = floor((info.earthPosition.longitude + 180) / 360 * n).toInt()
        val y = floor((1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * n).toInt()
        val time = SimpleDateFormat("yyyyMMddHH", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val image = ImageView(window.activity)
        AlertDialog.Builder(window.activity).setTitle(I18n.translate("Radar")).setView(image).show()
        RadarTileClient().loadTile(ZOOM, x, y, time, 0) { tile -> if (tile != null) image.setImageBitmap(tile) }
    }

    private companion object {
        const val ZOOM = 6
    }
}
