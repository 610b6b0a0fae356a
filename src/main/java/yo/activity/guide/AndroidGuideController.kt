/*
 * The Android window's guide runner: starts one guide task at a time and keeps it as the current
 * task until it finishes. When the window's content starts, the first guide whose own check holds
 * is launched (after LAUNCH_DELAY_MS unless the options say immediate); when it stops, a running
 * guide is stopped with it. The checks, in order: the screen saver offer in TV mode, the exact
 * alarm permission while alarms are set, the alarm clock warning, the payment-is-back reminder,
 * the subscription offer to unpaid users in Russia, the temperature notification reminder.
 */
package yo.activity.guide

import alarm.AlarmProvider
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.guide.AlarmClockGuide
import app.guide.DaydreamScreenSaverGuide
import app.guide.ExactAlarmGuide
import app.guide.PaymentIsBackRuGuide
import app.guide.RuStoreSubscriptionGuide
import app.guide.TemperatureNotificationGuide
import app.window.AndroidWindow
import features.Features
import guidance.Guide
import guide.GuideController
import p5.DeviceInfo
import permission.ExactAlarmPermission
import rs.core.task.BackgroundTask
import settings.SystemSettings
import yo.activity.MainFragment
import yo.core.options.Options
import yo.lib.mp.model.YoModel

class AndroidGuideController(override val appWindow: AndroidWindow) : GuideController {
    override var currentTask: BackgroundTask? = null
        private set

    val fragment: MainFragment
        get() = appWindow.fragment as MainFragment

    private var options = GuideOptions(this)
    private var testIndex = 0
    private val handler = Handler(Looper.getMainLooper())
    private val launchAction = Runnable { launch() }

    fun startTask(task: BackgroundTask) {
        currentTask = task
        task.onFinishSignal.once { if (currentTask === task) currentTask = null }
        task.start()
    }

    fun launchGuide(options: GuideOptions) {
        this.options = options
        if (options.autoStart) schedule()
    }

    fun start() {
        if (options.autoStart) schedule()
    }

    fun stop() {
        handler.removeCallbacks(launchAction)
        (currentTask as? Guide)?.stop()
    }

    private fun schedule() {
        handler.removeCallbacks(launchAction)
        if (options.immediate) launch() else handler.postDelayed(launchAction, LAUNCH_DELAY_MS)
    }

    private fun launch() {
        if (currentTask != null || !appWindow.isAlive) return
        val guide = if (options.testMode) createTestGuide() else pickGuide()
        guide?.let { startTask(it) }
    }

    private fun createTestGuide(): Guide = when (testIndex++ % 6) {
        0 -> AlarmClockGuide(this)
        1 -> DaydreamScreenSaverGuide(this)
        2 -> ExactAlarmGuide(this)
        3 -> PaymentIsBackRuGuide(this)
        4 -> RuStoreSubscriptionGuide(this)
        else -> TemperatureNotificationGuide(this)
    }

    private fun pickGuide(): Guide? {
        val context = appWindow.appContext
        return when {
            DeviceInfo.isTv() && !Options.isShown("setAsScreenSaver") -> DaydreamScreenSaverGuide(this)
            Build.VERSION.SDK_INT >= 31 && !ExactAlarmPermission.isGranted(context) &&
                AlarmProvider.queryAlarms(context.contentResolver, null, null, null).isNotEmpty() -> ExactAlarmGuide(this)
            AlarmClockGuide.shouldShowAlarmWarning(context) -> AlarmClockGuide(this)
            PaymentIsBackRuGuide.shouldShowPaymentBack() -> PaymentIsBackRuGuide(this)
            isSubscriptionOfferDue() -> RuStoreSubscriptionGuide(this)
            isTemperatureReminderDue() -> TemperatureNotificationGuide(this)
            else -> null
        }
    }

    private fun isSubscriptionOfferDue(): Boolean {
        val license = YoModel.licenseManager
        return Features.isBillingEnabled() && license.isFree && license.isRussiaAccountEstimation && !Options.isRuSubscriptionOfferSeen()
    }

    /**
     * The reminder's dialog writes 2 ("remind me later": the next two launches skip it, counted
     * down here) or -1 (never again), as an Int or a Long, so the value is read as a number.
     */
    private fun isTemperatureReminderDue(): Boolean {
        if (!TemperatureNotificationGuide.isAvailable() || SystemSettings.areNotificationsEnabled(appWindow.appContext)) return false
        val wait = (Options.prefs.all[TEMPERATURE_KEY] as? Number)?.toInt() ?: 0
        if (wait > 0) Options.putInt(TEMPERATURE_KEY, wait - 1)
        return wait == 0
    }

    companion object {
        const val LAUNCH_DELAY_MS = 3000L
        private const val TEMPERATURE_KEY = "temperatureNotificationMissing"
    }
}
