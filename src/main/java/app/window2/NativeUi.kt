/*
 * The platform screens a window opens: settings, store, the landscape organizer (which answers
 * with a LandscapeOrganizerResult) and the geo landscape binding dialog.
 */
package app.window2

import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

interface NativeUi {
    enum class Screen { Settings, Store }

    fun openLandscapeOrganizer(landscapeId: String?, params: Map<String, Any>?, callback: (LandscapeOrganizerResult) -> Unit)

    fun openGeoLandscapeBindingDialog(viewModel: GeoLandscapeBindingDialogViewModel, callback: (String) -> Unit)
}
