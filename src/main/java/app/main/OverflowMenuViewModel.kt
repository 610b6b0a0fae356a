/*
 * The overflow menu's items. The controller copies in the window's state (landscape kind, window
 * mode, radar, fragment state, orientation) and calls update(), which rebuilds the list: weather
 * and place items, the landscape items (scene landscapes only for the shots and video), sharing and
 * rating, the purchase while the licence is free, the remote notification when one is configured,
 * the chat for the places that have one, and a "Debug" header (type 1, not tappable) with the test
 * and debug items in developer builds.
 */
package app.main

import androidx.lifecycle.ViewModel
import i18n.StringUtils as I18n
import rs.core.MpLogger
import yo.core.location.LocationIds
import yo.lib.mp.model.YoModel

class OverflowMenuViewModel : ViewModel() {
    /** type 0 = an action row, 1 = a header that ignores taps. */
    class Item(val type: Int, val id: String, val label: String?)

    var items: List<Item> = emptyList()
        private set
    private var nonPictureLandscape = false
    private var winMode = 1
    private var radarAvailable = false
    private var fragmentState = 0
    private var orientation = 0

    fun setNonPictureLandscape(value: Boolean) {
        nonPictureLandscape = value
    }

    fun setWinMode(value: Int) {
        winMode = value
    }

    fun setRadarAvailable(value: Boolean) {
        radarAvailable = value
    }

    fun setFragmentState(value: Int) {
        fragmentState = value
    }

    fun setOrientation(value: Int) {
        orientation = value
    }

    fun update() {
        val list = ArrayList<Item>()
        fun add(id: String, label: String) = list.add(Item(0, id, I18n.translate(label)))
        add("update_weather", "Update weather")
        if (radarAvailable) add("radar", "Radar")
        add("location_search", "Find a place")
        add("weather", "Weather")
        add("report_weather", "Report weather")
        add("landscape", "Landscapes")
        if (nonPictureLandscape && MpLogger.rd) {
            add("store_shots", "Store shots")
            add("video_capture", "Video capture")
        }
        add("wallpaper", "Wallpaper")
        add("share", "Share")
        if (chatLocation()) add("chat", "Chat")
        add("rate", "Rate the app")
        if (YoModel.licenseManager.isFree) add("buy_unlimited", "Buy unlimited")
        if (!YoModel.remoteConfig.getString("overflow_notification_url").isNullOrEmpty()) add("notification", "News")
        add("settings", "Settings")
        add("help", "Help")
        if (MpLogger.rd) {
            list.add(Item(1, "debug_header", "Debug"))
            add("test", "Test")
            add("debug", "Debug")
        }
        items = list
    }

    private fun chatLocation(): Boolean {
        val manager = YoModel.locationManager
        return LocationIds.normalize(manager.resolveId(manager.selectedId)) in CHAT_LOCATION_IDS
    }

    private companion object {
        val CHAT_LOCATION_IDS = setOf("703448", "524901", "498817")
    }
}
