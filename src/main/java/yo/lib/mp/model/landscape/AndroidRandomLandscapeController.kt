/*
 * Schedules the random-landscape download as a deferred background request whose start is delayed
 * by delayMs.
 */
package yo.lib.mp.model.landscape

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import platform.AppContext
import platform.Counts

import java.util.concurrent.TimeUnit

import flags.DevFlags

import rs.core.MpLogger

import yo.lib.mp.model.LandscapeManager

class AndroidRandomLandscapeController(manager: LandscapeManager) : RandomLandscapeController(manager) {

    override fun doScheduleNextDownload(delayMs: Long) {
        // Callers must be on the main thread.
        Counts.getMainThread().checkThread()
        val builder = DownloadRandomLandscapeWorker.createRequestBuilder()
        if (MpLogger.rd) {
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
        }
        builder.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
        val workManager = WorkManager.getInstance(AppContext.getContext())
        if (DevFlags.workEnabled) {
            // The request is enqueued only when DevFlags.workEnabled is set. It uses the unique
            // name "random_landscape_download" with the REPLACE option.
            workManager.beginUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, builder.build() as OneTimeWorkRequest).enqueue()
        }
    }
}
