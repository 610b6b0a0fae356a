/*
 * Builds and shows an alert dialog explaining that the temperature is gone from the status bar,
 * and offers to open notification settings. The companion holds the availability check and a
 * builder factory that other callers can reuse. The guide instance only supplies the application
 * context from its window and a callback that finishes the guide when the dialog closes. A
 * checkbox in the dialog, checked by default, decides which value is written to the
 * "temperatureNotificationMissing" option on dismissal.
 */
package app.guide

import android.content.Context
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import p5.DeviceInfo
import features.Features
import guidance.Guide
import yo.app.R.layout as DialogLayouts
import i18n.StringUtils as SessionStore
import settings.SystemSettings
import app.window.AndroidWindow
import yo.activity.guide.AndroidGuideController
import yo.app.R
import yo.core.options.Options

/**
 * Shows dialog explaining why temperature notification stopped. Positive button leads to notification settings
 */
class TemperatureNotificationGuide(host: AndroidGuideController) : Guide(host) {

    companion object {
        /**
         * True only when the device check, the OS check and the feature flag all pass; the first
         * false skips the rest.
         */
        fun isAvailable() = DeviceInfo.isSupportedDevice() && DeviceInfo.isSupportedOs() && Features.TEMPERATURE_NOTIFICATION

        fun createDialogBuilder(context: Context, dismissed: () -> Unit): AlertDialog.Builder {
            val view = View.inflate(context, DialogLayouts.view_guide_dialog, null)
            val checkbox = view.findViewById<CheckBox>(R.id.alert_checkbox).apply {
                // Starts checked, so dismissing without touching it takes the checked branch in
                // the dismiss listener.
                isChecked = true
                text = SessionStore.localize("Remind Me Later")
            }
            val title = SessionStore.localize("Temperature is gone from the status bar.")
            return AlertDialog.Builder(context).apply {
                setMessage(SessionStore.localize("Cause: notifications were disabled for YoWindow.") + "\n                    \n" + SessionStore.localize("Enable notifications to display the temperature."))
                setTitle(title)
                setIcon(R.drawable.ic_yowindow_circle)
                setCancelable(true)
                setView(view)
                setPositiveButton(SessionStore.localizeFormat("Open {0}", SessionStore.localize("Notification Settings"))) { _, _ ->
                    val areMessagesDisplayed = SystemSettings.areNotificationsEnabled(context)
                    val isPromptDismissed = SystemSettings.isPromptDismissed(context, "prima")
                    // With notifications off, settings open. With them on and the "prima" prompt
                    // not yet dismissed, the click only marks that prompt dismissed. Once it is
                    // marked, later clicks open settings again.
                    if (!areMessagesDisplayed) {
                        SystemSettings.openNotificationSettings(context)
                    } else if (!isPromptDismissed) {
                        SystemSettings.markPromptDismissed(context, "prima")
                    } else {
                        SystemSettings.openNotificationSettings(context)
                    }
                }
                setOnDismissListener {
                    // Runs on every dismissal, including after the positive button or a cancel, so
                    // the option write and the callback happen however the dialog closes.
                    if (checkbox.isChecked) {
                        Options.putInt("temperatureNotificationMissing", 2)
                    } else {
                        Options.putLong("temperatureNotificationMissing", -1L)
                    }
                    dismissed()
                }
            }
        }
    }

    private fun showDialog() {
        // The cast assumes the window is an AndroidWindow; any other type throws
        // ClassCastException.
        val appContext = (controller.appWindow as AndroidWindow).appContext
        val builder = createDialogBuilder(appContext) { finish() }
        builder.create().show()
    }

    override fun onStart() {
        showDialog()
    }
}
