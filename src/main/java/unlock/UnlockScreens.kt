/*
 * The unlock (full version) offer. The store stand-in sells nothing, so the offer says what the
 * full version gives and closes.
 */
package unlock

import android.app.Activity
import android.app.AlertDialog
import i18n.StringUtils
import rs.core.logInfo

object UnlockScreens {
    fun open(activity: Activity, source: Int, landscapeIndex: Int) {
        logInfo("UnlockScreens", "open: source=$source, landscapeIndex=$landscapeIndex")
        show(activity)
    }

    fun openTv(activity: Activity) = show(activity)

    private fun show(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(StringUtils.getOfferText(0))
            .setPositiveButton(StringUtils.translate("Close"), null)
            .show()
    }
}
