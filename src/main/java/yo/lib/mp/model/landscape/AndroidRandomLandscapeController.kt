/*
 * Schedules the random-landscape download as a deferred background request whose start is delayed
 * by delayMs.
 */
package yo.lib.mp.model.landscape

import I2.A_2
import I2.g_2
import I2.q_2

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
            builder.i(I2.a_2.LINEAR, 10L, TimeUnit.SECONDS)
        }
        builder.l(delayMs, TimeUnit.MILLISECONDS)
        val workManager = A_2.k(AppContext.getContext())
        if (DevFlags.workEnabled) {
            // The request is enqueued only when DevFlags.workEnabled is set. It uses the unique
            // name "random_landscape_download" with the REPLACE option.
            workManager.a("random_landscape_download", g_2.REPLACE, builder.b() as q_2).a()
        }
    }
}
