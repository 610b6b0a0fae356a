/*
 * Dialogs shared by several screens. The exact alarm dialog explains why the alarm clock needs
 * exact alarms; it can't be cancelled by a touch outside, only by its buttons, and Allow runs
 * onAllow.
 */
package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.StringUtils
import yo.app.R

object Dialogs {
    fun createExactAlarmDialog(activity: Activity, onAllow: () -> Unit): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(StringUtils.translate("Alarm Clock"))
            .setMessage(StringUtils.translate("Allow exact alarms, so that the alarm clock rings on time."))
            .setIcon(R.drawable.ic_alarm_gray600_24dp)
            .setCancelable(false)
            .setPositiveButton(StringUtils.translate("Allow")) { _, _ -> onAllow() }
            .setNegativeButton(StringUtils.translate("Cancel"), null)
            .create()
}
