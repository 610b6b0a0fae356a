/*
 * Shows a TV-style popup offering to set the app as the Daydream screen saver, with a button that
 * opens the system Daydream settings. The button's label, click handler and focus are set in the
 * show listener, after the dialog has been created. Closing the dialog marks the offer shown only
 * if it stayed on screen for more than two seconds, measured from shownAtMillis.
 */
package app.guide

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import guidance.Guide
import i18n.StringUtils as SessionStore
import analytics.Analytics
import settings.SystemSettings
import app.core.Counts
import app.window.AndroidWindow
import yo.activity.guide.AndroidGuideController
import yo.app.R
import yo.core.options.Options

/**
 * Show Daydream as a screen saver guide
 */
class DaydreamScreenSaverGuide (private val host: AndroidGuideController) : Guide(host) {
    private var shownAtMillis = 0L
    /**
     * Example: a dialog shown at 10,000 ms and dismissed at 11,500 ms gives 1,500, which is not
     * over 2000, so the offer is not recorded.
     */
    val hasBeenShownLongEnough get() = Counts.timeMillis() - shownAtMillis > 2000

    override fun onStart() {
        val host = host.appWindow as AndroidWindow
        val context = host.appContext

        val builder = AlertDialog.Builder(context)
        val view = View.inflate(context, R.layout.tv_popup_dialog_layout, null)
        builder.setView(view)
        view.findViewById<ImageView>(R.id.image_stub).setImageResource(R.drawable.set_as_screen_saver_512)
        view.findViewById<TextView>(R.id.title).text = SessionStore.localize("Daydream")
        view.findViewById<TextView>(R.id.message).text = SessionStore.localize("Set YoWindow as ScreenSaver")
        val dialog = builder.create()
        dialog.setOnShowListener {
            Analytics.logEvent("set_as_tv_screensaver_offer")
            // Focus is made possible and requested so that key-based navigation starts on this
            // button when the popup appears.
            val button = view.findViewById<Button>(R.id.button)
            button.text = SessionStore.localize("Set As Daydream")
            button.setOnClickListener {
                // Uses the guide's appWindow, which must be an AndroidWindow, to get the activity
                // that starts the settings screen.
                val host = this@DaydreamScreenSaverGuide.appWindow as AndroidWindow
                SystemSettings.openDaydreamSettings(host.activity)
            }
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            button.requestFocus()
        }
        dialog.setOnDismissListener {
            if (hasBeenShownLongEnough) {
                Options.markShown("setAsScreenSaver")
            }
        }
        // Recorded just before show, so the dismissal check measures the time spent on screen.
        shownAtMillis = Counts.timeMillis()
        dialog.show()
    }
}
