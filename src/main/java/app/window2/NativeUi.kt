/*
 * The platform screens a window opens: settings, store, the landscape organizer (which answers
 * with a LandscapeOrganizerResult), the geo landscape binding dialog and a banner over the screen.
 */
package app.window2

import nativeui.NativeBannerBuilder
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

interface NativeUi {
    enum class Screen { Settings, Store }

    fun openLandscapeOrganizer(landscapeId: String?, params: Map<String, Any>?, callback: (LandscapeOrganizerResult) -> Unit)

    fun openGeoLandscapeBindingDialog(viewModel: GeoLandscapeBindingDialogViewModel, callback: (String) -> Unit)

    fun createBanner(): NativeBannerBuilder
}
