/*
 * Builds and shows the main screen's overflow popup. open() first copies the current window,
 * landscape, radar, fragment and orientation state into the shared view model, then inflates a
 * layout with three buttons and a list of the model's items, sizes the list to its widest row and
 * shows it at the top left or top right of the main content. Button taps go through onClick and
 * list rows through onMenuItemClick, which dispatches by item id to the fragment, the window or
 * other controllers and then closes the popup. The popupWindow field holds the one open popup, and
 * an orientation change closes it. detach() removes the configuration listener that init adds.
 */
package app.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast

import A6.PopupUtil

import features.Features

import yo.core.location.LocationIds

import androidx.lifecycle.ViewModelProvider

import f5.AppHost
import f5.RtlUtil

import i18n.StringUtils as I18n

import jd.BuyLauncher

import analytics.Analytics
import log.DebugLogger as ErrorTracker

import app.main.MainWindow as Win

import p5.UrlLauncher

import time.TimeUtil as Clock

import rs.core.event.EventListener
import rs.core.log
import rs.core.severe
import rs.core.thread.ThreadController

import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.core.options.AppOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel

class OverflowMenuController(val fragment: MainFragment) : View.OnClickListener {
    companion object MenuWidthMeasurer {
        /**
         * Measures every adapter row with unspecified size and returns the largest measured width
         * in pixels, or 0 for an empty adapter. The previous row view is passed back as the
         * convert view, so one view can be reused for all positions, and a throwaway FrameLayout
         * serves as the parent.
         */
        fun measureWidestItem(context: Context, adapter: Adapter): Int {
            var widestItemWidth = 0
            val parent: ViewGroup = FrameLayout(context)
            var view: View? = null
            val count = adapter.getCount()
            for (i in 0 until count) {
                view = adapter.getView(i, view, parent)
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val w = view.measuredWidth
                if (w > widestItemWidth) {
                    widestItemWidth = w
                }
            }
            return widestItemWidth
        }
    }

    /**
     * Takes the video capture work; video_capture taps post nothing while this is null, and
     * detach() sets it to null.
     */
    private var worker: ThreadController? = null
    /**
     * The popup currently shown, or null when none is open; open() will not build a second popup
     * while this is set.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Last seen configuration orientation, starting at the current one; the listener compares each
     * new configuration against it.
     */
    private var orientation = fragment.requireActivity().resources.configuration.orientation
    private val debugController = DebugMenuController(this)
    private val surpriseController = SurpriseMenuController(this)

    /**
     * Closes the popup only when the orientation value actually changes, so other configuration
     * changes leave an open menu alone.
     */
    private val orientationListener = object : EventListener<ConfigurationChangeEvent> {
        override fun onEvent(value: ConfigurationChangeEvent) {
            val orientation = value.configuration.orientation
            if (this@OverflowMenuController.orientation != orientation) {
                this@OverflowMenuController.orientation = orientation
                if (popupWindow != null) {
                    closePopup()
                }
            }
        }
    }

    /**
     * View model holding the menu items, obtained for the fragment.
     */
    private val menuModel: OverflowMenuViewModel

    /**
     * Kept in a field so every list built by open() shares one listener that forwards to
     * onMenuItemClick.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onMenuItemClick(parent, view, position, id) }

    val activity: Activity
        get() = fragment.requireActivity()

    /**
     * Registers for configuration changes only when the host is MainActivity, and detach() removes
     * the same listener. requireActivity() means the fragment must already be attached when this
     * controller is created.
     */
    init {
        val activity = fragment.requireActivity()
        if (activity is MainActivity) {
            activity.configurationChanged.add(orientationListener)
        }
        menuModel = ViewModelProvider(fragment).get(OverflowMenuViewModel::class.java)
        worker = fragment.win.glThreadController
    }

    fun detach() {
        val activity = fragment.requireActivity()
        if (activity is MainActivity) {
            activity.configurationChanged.remove(orientationListener)
        }
        worker = null
    }

    fun getMenuModel(): OverflowMenuViewModel {
        return menuModel
    }

    fun openAlarmSettings() {
        log("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.start(activity)
    }

    /**
     * Each button closes the popup before it acts, so the action runs with the menu gone and the
     * system UI flags refreshed.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.refresh) {
            closePopup()
            updateWeather()
        } else if (id == R.id.alarm) {
            closePopup()
            openAlarmSettings()
        } else if (id == R.id.surprise) {
            closePopup()
            surpriseController.start()
        }
    }

    /**
     * The model is refreshed before the open check, so a rejected second call still updates the
     * items. An already open popup is reported to the error tracker and left as it is.
     */
    fun open(gravity: Int) {
        log("OverflowMenuController.open()")
        updateMenuState()
        if (popupWindow != null) {
            ErrorTracker.logException(IllegalStateException("Popup menu is already open"))
            return
        }
        AppHost.getInstance().onMenuOpened()
        val inflater = fragment.layoutInflater
        val layout = inflater.inflate(R.layout.overflow_menu_layout, null)
        layout.findViewById<View>(R.id.refresh).setOnClickListener(this)
        val alarmButton = layout.findViewById<View>(R.id.alarm)
        alarmButton.visibility = if (Features.isAlarmEnabled()) View.VISIBLE else View.GONE
        alarmButton.setOnClickListener(this)
        layout.findViewById<View>(R.id.surprise).setOnClickListener(this)
        val menuList = layout.findViewById<ListView>(R.id.overflow_menu_list)
        val adapter = OverflowMenuAdapter(activity, menuModel.items)
        menuList.adapter = adapter
        menuList.onItemClickListener = itemClickListener
        // Widens the list 5% past its widest row, so a 200 px row gives a 210 px list.
        val width = measureWidestItem(fragment.requireActivity(), adapter)
        menuList.layoutParams.width = (width * 1.05f).toInt()
        val popupWindow = PopupWindow(fragment.activity)
        popupWindow.contentView = layout
        popupWindow.width = 500
        popupWindow.height = 500
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect))
        popupWindow.isOutsideTouchable = true
        PopupUtil.setElevation(popupWindow, 8.0f)
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow.setOnDismissListener { this.onPopupDismissed() }
        val mainContentView = fragment.requireActivity().findViewById<View>(R.id.main_content)
        // 4 dp scaled by the stage's dpi scale and used as both the horizontal and the vertical
        // offset from the top corner; at scale 2.5 this is 10 px.
        val xOffset = (4 * fragment.win.glView.stage().getUiManager().getDpiScale()).toInt()
        // Any exception while showing is logged, not rethrown, and the popup is then not stored,
        // so a later open() can try again.
        try {
            // Side 1 (mirrored for right-to-left layouts) opens on the left, any other on the right
            val side = if (I18n.isRtl) RtlUtil.mirror(gravity) else gravity
            val finalGravity = if (side == 1) Gravity.LEFT else Gravity.RIGHT
            // The animation style is chosen to match the side the popup is placed on.
            popupWindow.setAnimationStyle(if (finalGravity == Gravity.RIGHT) R.style.RightPopupAnimation else R.style.LeftPopupAnimation)
            popupWindow.showAtLocation(mainContentView, finalGravity or Gravity.TOP, xOffset, xOffset)
        } catch (e: Exception) {
            severe(e)
            return
        }
        this.popupWindow = popupWindow
        // While the menu is open, asks the rewarded video owner, when one exists, to load if
        // required.
        if (Features.isRewardedVideoEnabled()) {
            val owner = YoModel.ad.rewardedVideoOwner
            owner?.loadIfRequired()
        }
    }

    /**
     * Works even when no popup is open: dismiss is skipped, but the field is still cleared and the
     * system UI flags are refreshed each time.
     */
    private fun closePopup() {
        popupWindow?.dismiss()
        this.popupWindow = null
        fragment.refreshSystemUiFlags()
    }

    /**
     * Runs when the popup is dismissed, for example by an outside touch or by back because it is
     * focusable and outside-touchable. Routing this through closePopup resets the field and the
     * system UI the same way as a tap does.
     */
    private fun onPopupDismissed() {
        closePopup()
    }

    /**
     * Copies the state the model needs to decide which items to show, then calls update(). This
     * must run before the adapter is built from menuModel.items.
     */
    private fun updateMenuState() {
        val win = fragment.win
        val info = win.glView.scene.landscapeHost.landscape.info.takeIf { it.hasManifest }
        // True only when the landscape has info and its manifest type is not "picture"; missing
        // info counts as false.
        menuModel.setNonPictureLandscape(info != null && info.manifest.type != "picture")
        menuModel.setWinMode(win.mode)
        menuModel.setRadarAvailable(win.getRadarController().isAvailable())
        menuModel.setFragmentState(fragment.getState())
        menuModel.setOrientation(fragment.requireActivity().resources.configuration.orientation)
        menuModel.update()
    }

    /**
     * Chat link for a few specific locations, null for all others.
     */
    private val chatUrl: String?
        get() {
            // Resolves the current location's id through the location manager, then normalizes it.
            // A null normalized id, or any id not listed below, gives null.
            val location = fragment.win.model.location.id
            val id = LocationIds.normalize(YoModel.locationManager.resolveId(location))
            if (id != null) {
                when (id) {
                    "703448" -> return "https://chat.example/join/group-one"
                    "524901" -> return "https://chat.example/join/group-two"
                    "498817" -> return "https://chat.example/join/group-three"
                }
            }
            return null
        }

    /**
     * A null URL is reported to the error tracker, and nothing is opened.
     */
    private fun openChat() {
        val url = chatUrl
        if (url == null) {
            ErrorTracker.logException(IllegalStateException("chat url is null"))
            return
        }
        UrlLauncher.open(url)
    }

    private fun updateWeather() {
        log("OverflowMenuController.onUpdateWeather()")
        // Logs an action event named menu_update_weather, then asks the model controller to update
        // the weather. Both the refresh button and the update_weather item use this.
        val debugParams = HashMap<String?, String?>()
        debugParams["name"] = "menu_update_weather"
        Analytics.logEvent("action", debugParams)
        fragment.win.weatherController.updateWeather()
    }

    private fun shareApp() {
        val debugParams = HashMap<String?, String?>()
        debugParams["name"] = "menu_share"
        Analytics.logEvent("action", debugParams)
        fragment.share()
    }

    private fun startVideoCapture(win: Win) {
        win.getVideoCaptureController().start()
    }

    /**
     * position indexes menuModel.items directly, so the adapter must be built from the same list.
     * Items of type 1 ignore taps and keep the popup open. radar and store_shots are checked
     * before the when, and settings, test and debug after it. Every path except a direct rate ends
     * in closePopup.
     */
    private fun onMenuItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = menuModel.items[position]
        if (item.type == 1) return
        val tag = item.id
        val debugParams: MutableMap<String?, String?>
        val win = fragment.win
        if ("radar" == tag) {
            Analytics.logEvent("radar_menu_action", null)
            fragment.win.getRadarController().open()
        }
        if ("store_shots" == tag) {
            win.getStoreShotsController().open()
        }
        when (tag) {
            "video_capture" -> worker?.post { startVideoCapture(win) }
            "chat" -> openChat()
            "location_search" -> fragment.openLocationSearch()
            "weather" -> fragment.openWeather()
            "landscape" -> {
                val params = HashMap<String?, String?>()
                params["name"] = "menu_open_landscape"
                Analytics.logEvent("action", params)
                Analytics.logEvent("landscape_menu_action", null)
                fragment.win.openLandscapeOrganizer()
            }
            "report_weather" -> fragment.syviDex()
            "help" -> fragment.openHelp()
            "rate" -> {
                // Stores the rate click time. When the remote config flag five_star_trick is
                // false, it rates directly and returns before closePopup; otherwise it shows the
                // five-star dialog.
                val params = HashMap<String?, String?>()
                params["name"] = "menu_rate"
                Analytics.logEvent("action", params)
                AppOptions.setRateClickTime(Clock.now())
                if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                    fragment.rateApp()
                    return
                } else {
                    fragment.getFiveStarDialogController().show()
                }
            }
            "update_weather" -> updateWeather()
            "share" -> shareApp()
            "wallpaper" -> {
                val params = HashMap<String?, String?>()
                params["name"] = "menu_open_wallpaper"
                Analytics.logEvent("action", params)
                fragment.openWallpaper()
            }
            "buy_unlimited" -> {
                // Upgrade info from the billing model comes first, then sale mode, then the
                // regular purchase flow. The purchase flow logs an event tagged with the item's
                // label, or an empty label when the item has none.
                val info = YoModel.billingModel.findRuStoreSdkUpgradeInfo()
                if (info != null) {
                    val controller = fragment.activityResultController
                    controller?.launchRuStoreUpgrade(info)
                } else if (YoModel.licenseManager.isSaleMode) {
                    BuyLauncher.openSale(fragment.requireActivity(), false)
                } else {
                    debugParams = HashMap()
                    debugParams["label"] = item.label ?: ""
                    Analytics.logEvent("menu_buy_unlimited_click", debugParams)
                    BuyLauncher.openPurchase(fragment.requireActivity(), 0, 23)
                }
            }
            "notification" -> {
                // Opens the remote config URL with ACTION_VIEW. A null URL does nothing, and when
                // no activity can handle it a translated Error toast is shown.
                val url = YoModel.remoteConfig.getString("overflow_notification_url")
                if (url != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, I18n.translate("Error"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        if ("settings" == tag) {
            fragment.openSettings()
        }
        if ("test" == tag) {
            fragment.getTestController().runSignInTest()
        }
        if ("debug" == tag) {
            debugController.open()
        }
        // Reached for any tag that did not return early, including unknown ones.
        closePopup()
    }
}
