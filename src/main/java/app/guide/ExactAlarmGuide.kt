/*
 * Shows a persistent dialog asking for permission to schedule exact alarms, unless that permission
 * is already granted. The dialog's action opens the system screen for that permission for this
 * package. The dialog is held in a field so that onStop can dismiss it, and its dismissal finishes
 * the guide.
 */
package app.guide

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import dialogs.Dialogs
import guidance.Guide
import permission.ExactAlarmPermission
import app.window.AndroidWindow
import yo.activity.guide.AndroidGuideController

/**
 * Show dialog explaining why setting exact alarms is needed
 */
class ExactAlarmGuide(controller: AndroidGuideController) : Guide(controller) {

    init {
        persistent = true
    }

    private var dialog: AlertDialog? = null

    private fun showExactAlarmDialog() {
        val activity = (this.controller.appWindow as AndroidWindow).fragment.requireActivity()
        val dialog = Dialogs.createExactAlarmDialog(activity) { openExactAlarmSettings(activity) }
        dialog.setOnDismissListener { finish() }
        this.dialog = dialog
        dialog.show()
    }

    override fun onStart() {
        val host = controller.appWindow as AndroidWindow
        val context = host.appContext
        // When the permission is already granted, onStart returns without showing a dialog.
        if (ExactAlarmPermission.isGranted(context)) {
            return
        }
        showExactAlarmDialog()
    }

    override fun onStop() {
        // Clearing the field after dismiss makes a repeated onStop do nothing.
        dialog?.let {
            it.dismiss()
            dialog = null
        }
    }

    companion object {
        @RequiresApi(Build.VERSION_CODES.S)
        private fun openExactAlarmSettings(activity: FragmentActivity) {
            // Throws IllegalStateException below API 31, in line with the RequiresApi annotation,
            // since this settings action only exists from that level on.
            check((Build.VERSION.SDK_INT >= 31)) { "Check failed." }
            // The package URI points the settings screen at this app's own entry.
            activity.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.packageName)))
        }
    }
}
