/*
 * Warns that the alarm clock cannot ring while its notifications are not enabled, and offers to
 * open notification settings. shouldShowAlarmWarning decides whether to warn from the API level,
 * the stored alarms, two system settings and a one-day interval kept in
 * Options.getAlarmClock().lastShown. onStart stamps that time before showing the dialog.
 * createDialog is static so that callers outside the guide can build the same dialog, optionally
 * with a Skip button.
 */
package app.guide

import alarm.AlarmProvider
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.app.AlertDialog
import time.ClockUtils
import guidance.Guide
import i18n.StringUtils as SessionStore
import settings.SystemSettings
import yo.activity.guide.AndroidGuideController
import yo.app.R
import yo.core.options.Options

/**
 * Shows dialog explaining why you should enable notifications to enable alarm clock
 */
class AlarmClockGuide(host: AndroidGuideController) : Guide(host) {
    companion object {
        fun shouldShowAlarmWarning(context: Context): Boolean {
            // API levels below 29 never warn, and neither does an empty alarm list.
            if (Build.VERSION.SDK_INT < 29) return false
            val alarms = AlarmProvider.queryAlarms(context.contentResolver, null, null, null)
            if (alarms.size == 0) return false
            val areMessagesDisplayed = SystemSettings.areNotificationsEnabled(context)
            val isPromptDismissed = SystemSettings.isPromptDismissed(context, "alarms")
            // When notifications are on and the "alarms" prompt is dismissed, lastShown is reset
            // to 0 and no warning is given.
            if (areMessagesDisplayed == true && isPromptDismissed == true) {
                Options.getAlarmClock().lastShown = 0L
                return false
            }

            val now = ClockUtils.now()
            val lastShown = Options.getAlarmClock().lastShown
            // Example: if it was last shown at 08:00, then 07:59 the next day is 23h59m and gives
            // false, while 08:00 is exactly 24 hours and gives true.
            return ClockUtils.isUnset(lastShown) || now - lastShown >= 1000L * 60 * 60 * 24
        }

        @JvmStatic
        fun createDialog(activity: Activity, showSkip: Boolean): AlertDialog.Builder {
            val title = SessionStore.localize("Alarm Clock")
            return AlertDialog.Builder(activity).apply {
                setMessage(SessionStore.localize("Alarm Clock is not able to ring.") + " " + SessionStore.localize("Please, enable \"Alarm Clock\" notification"))
                setTitle(title)
                setIcon(R.drawable.ic_alarm_gray600_24dp)
                setCancelable(true)
                if (showSkip) {
                    // The handler is empty, so the button only closes the dialog, which
                    // AlertDialog does by default for its buttons.
                    setNegativeButton(SessionStore.localize("Skip")) { _: DialogInterface, _: Int -> }
                }
                setPositiveButton(SessionStore.localizeFormat("Open {0}", SessionStore.alarmSettingsName())) { _, _ ->
                    SystemSettings.openNotificationSettings(activity)
                }
            }
        }
    }

    private fun showAlarmDialog() {
        val activity = (controller as AndroidGuideController).fragment.requireActivity()
        val dialog = createDialog(activity, true)
        // Set on the builder, so every way the dialog closes finishes the guide.
        dialog.setOnDismissListener { finish() }
        dialog.create().show()
    }

    override fun onStart() {
        val now = ClockUtils.now()
        val lastShownAtClock = now
        // Stored before the dialog is shown, so a later shouldShowAlarmWarning call within a day
        // returns false even while the dialog is still open.
        Options.getAlarmClock().lastShown = lastShownAtClock
        showAlarmDialog()
    }
}
