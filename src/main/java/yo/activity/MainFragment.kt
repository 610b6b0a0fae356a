/*
 * The main screen's fragment: it owns the screen's root view, which the window fills. It creates
 * the main window, preloads it, maps its own lifecycle to the window's (start/stop,
 * resume/pause, background, destroy) and back presses to the window's onBackAction; it is the
 * window's native UI (screens, camera, gallery, the landscape organizer and binding dialog, banners). Its
 * share() hands the menu's share request to the share controller, whose chooser it starts for a
 * result; the window pauses while such a native window is open.
 */
package yo.activity

import android.content.Intent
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
import app.window2.AppWindow
import app.window2.NativeUi
import nativeui.NativeBannerBuilder
import rs.core.log
import wizard.WizardController
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class MainFragment : Fragment(), NativeUi {
    lateinit var win: MainWindow
        private set
    val wizardController = WizardController(this)
    val activityResultController = ActivityResultController(this)
    private val shareController = ShareController(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val window = MainWindow(this, view as ViewGroup)
        win = window
        window.doCreate()
        val preload = checkNotNull(window.preloadTask)
        preload.setupStage()
        preload.start()
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (window.preloaded && (window.uiMode != AppWindow.UiMode.REGULAR || window.glView.scene.landscapeHost.overlay.isOpen())) {
                    window.onBackAction()
                    return
                }
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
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

    /** Settings and store are not in this build; the request is logged. */
    fun openScreen(screen: NativeUi.Screen) {
        log("MainFragment.openScreen($screen): not in this build")
    }

    fun openCamera() = startIfHandled(Intent(MediaStore.ACTION_IMAGE_CAPTURE))

    fun openGallery() = startIfHandled(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))

    private fun startIfHandled(intent: Intent) {
        if (intent.resolveActivity(requireContext().packageManager) != null) startActivity(intent)
    }

    /** The organizer is not in this build: nothing opens and no result comes. */
    override fun openLandscapeOrganizer(landscapeId: String?, params: Map<String, Any>?, callback: (LandscapeOrganizerResult) -> Unit) {
        log("MainFragment.openLandscapeOrganizer($landscapeId): not in this build")
    }

    /** The binding dialog is not in this build: the binding already selected is kept. */
    override fun openGeoLandscapeBindingDialog(viewModel: GeoLandscapeBindingDialogViewModel, callback: (String) -> Unit) {
        viewModel.selectedId.value?.let(callback)
    }

    override fun createBanner(): NativeBannerBuilder = NativeBannerBuilder(requireView() as ViewGroup)
}
