/*
 * Tells the user about a premium landscape's trial (its start or the days left) for the landscape
 * with the given id, in a dialog as the other guides show theirs; the task is done when the dialog
 * closes.
 */
package yo.activity.guide

import androidx.appcompat.app.AlertDialog
import i18n.StringUtils
import rs.core.task.BackgroundTask
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

class LandscapeGuideTask(val controller: AndroidGuideController, val landscapeId: String) : BackgroundTask() {
    var isTrialStart = false

    override fun doStart() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        val name = info?.takeIf { it.hasManifest }?.manifest?.name ?: NativeLandscapeIds.findShortId(landscapeId)
        val days = info?.trialDaysCounter ?: 0
        val message = when {
            isTrialStart -> StringUtils.format("The trial of \"{0}\" has started", name)
            days > 0 -> StringUtils.format("Days left in the trial of \"{0}\": {1}", name, days)
            else -> StringUtils.format("The trial of \"{0}\" is over", name)
        }
        AlertDialog.Builder(controller.fragment.requireActivity())
            .setTitle(StringUtils.translate("Landscape trial"))
            .setMessage(message)
            .setPositiveButton(StringUtils.translate("OK"), null)
            .setOnDismissListener { done() }
            .show()
    }
}
