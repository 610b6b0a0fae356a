/*
 * The main screen's wizards: the landscape save wizard keeps the selected landscape among the
 * saved ones (kept outside the app by the storage task) and answers with its status.
 */
package wizard

import androidx.fragment.app.Fragment
import rs.core.task.BackgroundTask
import yo.lib.mp.model.YoModel

class WizardController(val fragment: Fragment) {
    /** Runs the wizard of mode; callback gets "saved", or "unknownMode". */
    fun run(mode: Int, callback: (String) -> Unit) {
        if (mode != BackgroundTask.SAVE_LANDSCAPE) {
            callback("unknownMode")
            return
        }
        storage.LandscapeStorageTask.addPending(YoModel.landscapeManager.selectedLandscapeId)
        callback("saved")
    }
}
