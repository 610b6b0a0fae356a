/*
 * Runs as a background task that ends with done once the owner has an app-open ad. It ends with an
 * error when a load fails or the optional timeout elapses. doStart subscribes to the owner's load
 * signals and starts a load only when none is running, so several tasks can wait on one load.
 * doFinish unsubscribes and stops the timer whichever way the task ends.
 */
package yo.lib.mp.model.ad

import analytics.Analytics as AnalyticsLog
import rs.core.RsError
import rs.core.event.ValueListener
import rs.core.task.BackgroundTask
import rs.core.task.TaskEvent
import i18n.StringUtils
import f5.Counts
import timer.Launcher

class AppOpenAdLoadTask(private val owner: AppOpenAdOwner) : BackgroundTask() {
    private lateinit var timeoutTimer: Launcher

    /**
     * Set this before start; 0 means no timeout. doStart and doFinish both test it, so the
     * lateinit timer is touched only when it was created.
     */
    var timeoutMs = 0L
        get() = field

    private val timeoutTick = object : ValueListener<Launcher>() {
        override fun onEvent(value: Launcher) {
            Counts.instance().check()
            // The error carries the localized "Error" string for display, and a separate analytics
            // event marks the timeout.
            errorFinish(RsError("timeout", StringUtils.translate("Error")))
            AnalyticsLog.logEvent("app_open_timeout")
        }
    }

    private fun onAdLoaded() {
        done()
    }

    private fun onAdLoadError(value: Int) {
        errorFinish(RsError("errorCode=" + value))
    }

    override fun doFinish(event: TaskEvent) {
        Counts.instance().check()
        owner.onAdLoaded.remove(this::onAdLoaded)
        owner.onAdLoadError.removeCallback(this::onAdLoadError)
        if (timeoutMs != 0L) {
            timeoutTimer.onTick.remove(timeoutTick)
            timeoutTimer.stop()
        }
    }

    override fun doStart() {
        Counts.instance().check()
        if (timeoutMs != 0L) {
            timeoutTimer = Launcher(timeoutMs, 1)
            timeoutTimer.onTick.addListener(timeoutTick)
            timeoutTimer.start()
        }
        if (owner.isLoadedUnexpired) {
            done()
            return
        }
        // Any load error fails the task at once, even though the owner may go on to try the next
        // provider.
        owner.onAdLoaded.add(this::onAdLoaded)
        owner.onAdLoadError.add(this::onAdLoadError)
        if (!owner.isLoading) {
            owner.load()
        }
    }
}
