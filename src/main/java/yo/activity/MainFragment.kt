/*
 * The main screen's fragment: it owns the screen's root view, which the window fills. It creates
 * the main window, preloads it, maps its own lifecycle to the window's (start/stop,
 * resume/pause, background, destroy) and back presses to the window's onBackAction; it is the
 * window's native UI (screens, camera, gallery, the landscape organizer and binding dialog, banners). Its
 * share() hands the menu's share request to the share controller, whose chooser it starts for a
 * result; the window pauses while such a native window is open. Its menu button opens the
 * overflow menu, whose items reach the screens and dialogs here (help, settings, wallpaper,
 * weather, location search, rating, weather report) and the test controller.
 */
package yo.activity

import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import app.main.MainWindow
import app.main.ShareController
import app.main.OverflowMenuController
import app.main.TestController
import i18n.StringUtils
import kotlin.math.roundToInt
import net.Domains
import syvidex.SyviDexDialog
import yo.app.R
import yo.core.location.LocationInfoCollection
import yo.lib.mp.model.YoModel
import app.window2.AppWindow
import app.window2.NativeUi
import nativeui.NativeBannerBuilder
import rs.core.log
import wizard.WizardController
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import o9.LandscapeLoaderFactory
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

class MainFragment : Fragment(), NativeUi {
    lateinit var win: MainWindow
        private set
    val wizardController = WizardController(this)
    val activityResultController = ActivityResultController(this)
    private val shareController = ShareController(this)
    val landscapeCardController = LandscapeCardController(this)
    private val testController = TestController(this)
    private val fiveStarDialogController = FiveStarDialogController(this)
    /** Made with the view (it needs the activity); the menu button opens it. */
    var overflowMenuController: OverflowMenuController? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val window = MainWindow(this, view as ViewGroup)
        win = window
        window.doCreate()
        val preload = checkNotNull(window.preloadTask)
        preload.setupStage()
        preload.start()
        val menu = OverflowMenuController(this)
        overflowMenuController = menu
        // No art for the menu button: a placeholder with a word on it, above the stage.
        val menuButton = Button(view.context)
        menuButton.id = R.id.menu_button
        menuButton.text = StringUtils.translate("Menu")
        menuButton.elevation = 16f
        menuButton.setOnClickListener { menu.open(2) }
        view.addView(menuButton, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (window.preloaded && (window.uiMode != AppWindow.UiMode.REGULAR || window.glView.scene.landscapeHost.overlay.isOpen())) {
                    window.onBackAction()
                    return
                }
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
    }

    override fun onStart() {
        super.onStart()
        win.onLeaveBackground()
        win.onStart()
    }

    override fun onResume() {
        super.onResume()
        win.resume()
    }

    override fun onPause() {
        win.pause()
        super.onPause()
    }

    override fun onStop() {
        win.onStop()
        win.onEnterBackground()
        super.onStop()
    }

    override fun onDestroyView() {
        overflowMenuController?.detach()
        win.destroy()
        super.onDestroyView()
    }

    fun share() = shareController.shareLandscape()

    /** The window pauses until the result of the native window comes back. */
    fun onBeforeNativeWindowOpen() {
        win.beforeNativeWindowOpen()
        activityResultController.events.once { win.afterNativeWindowClosed() }
    }

    fun onShareResultOk() {
        log("MainFragment: shared")
    }

    /** Settings and store are plain dialogs in this build, titled with the screen's name. */
    fun openScreen(screen: NativeUi.Screen) {
        showDialog(screen.name, null)
    }

    fun getTestController(): TestController = testController

    fun getFiveStarDialogController(): FiveStarDialogController = fiveStarDialogController

    /** The fragment's lifecycle state, as its ordinal. */
    fun getState(): Int = lifecycle.currentState.ordinal

    /** Lays the window out full screen again after a popup. */
    fun refreshSystemUiFlags() {
        requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    fun syviDex() {
        SyviDexDialog().show(parentFragmentManager, "syvidex")
    }

    fun openHelp() = view(Uri.parse("https://${Domains.rootDomain()}/help"))

    fun openSettings() = openScreen(NativeUi.Screen.Settings)

    fun openWallpaper() = view(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))

    fun rateApp() = view(Uri.parse("market://details?id=${requireContext().packageName}"))

    /** The shown place's current weather, as last downloaded. */
    fun openWeather() {
        val location = win.model.location
        val record = location.info?.let { location.weather.current.record }
        val text = if (record == null) StringUtils.translate("No weather yet") else "${record.temperature.roundToInt()}°, ${record.clouds}, ${record.precipitation}"
        showDialog(location.info?.name ?: "Weather", text)
    }

    /** Finds places by name among the known locations and selects the one picked. */
    fun openLocationSearch() {
        val input = EditText(requireContext())
        AlertDialog.Builder(requireContext())
            .setTitle(StringUtils.translate("Find a place"))
            .setView(input)
            .setPositiveButton(StringUtils.translate("Search")) { _, _ ->
                val found = LocationInfoCollection.getMap().values.filter { it.name.contains(input.text, ignoreCase = true) }
                val names = found.map { it.name }.toTypedArray()
                AlertDialog.Builder(requireContext()).setTitle(input.text.toString()).setItems(names) { _, which ->
                    YoModel.locationManager.selectLocation(found[which].id, false)
                    YoModel.locationManager.apply()
                }.show()
            }
            .show()
    }

    private fun view(uri: Uri) = view(Intent(Intent.ACTION_VIEW, uri))

    private fun view(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), StringUtils.translate("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDialog(title: String, message: String?) {
        AlertDialog.Builder(requireContext()).setTitle(StringUtils.translate(title)).setMessage(message).show()
    }

    fun openCamera() = startIfHandled(Intent(MediaStore.ACTION_IMAGE_CAPTURE))

    fun openGallery() = startIfHandled(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))

    private fun startIfHandled(intent: Intent) {
        if (intent.resolveActivity(requireContext().packageManager) != null) startActivity(intent)
    }

    /** The organizer is a plain list of the landscapes the loader opens (the village, the pond, the farm); picking one answers. */
    override fun openLandscapeOrganizer(landscapeId: String?, params: Map<String, Any>?, callback: (LandscapeOrganizerResult) -> Unit) {
        val ids = LandscapeLoaderFactory.openers.keys.toList()
        // The landscapes it offers are known ones: each has its info in the collection.
        for (id in ids) if (LandscapeInfoCollection.getOrNull(id) == null) LandscapeInfoCollection.put(LandscapeInfo(id))
        AlertDialog.Builder(requireContext())
            .setTitle(StringUtils.translate("Landscapes"))
            .setItems(ids.map { StringUtils.translate(NativeLandscapeIds.findShortId(it).replaceFirstChar(Char::uppercase)) }.toTypedArray()) { _, which ->
                callback(LandscapeOrganizerResult(-1, selectedLandscapeId = ids[which], landscapeId = landscapeId))
            }
            .show()
    }

    /** The binding dialog is not in this build: the binding already selected is kept. */
    override fun openGeoLandscapeBindingDialog(viewModel: GeoLandscapeBindingDialogViewModel, callback: (String) -> Unit) {
        viewModel.selectedId.value?.let(callback)
    }

    override fun createBanner(): NativeBannerBuilder = NativeBannerBuilder(requireView() as ViewGroup)
}
