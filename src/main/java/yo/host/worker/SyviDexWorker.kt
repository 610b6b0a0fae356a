/*
 * Background job that posts the user's weather report to the UGC service once the network is up.
 * start() replaces any report still waiting; cancel() withdraws it, aborting the post if it is under
 * way. A failed post is retried later.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.weather.ugc.UgcWebClient
import com.google.common.util.concurrent.ListenableFuture

class SyviDexWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    override fun startWork(): ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
        val client = UgcWebClient()
        client.onResult = { ok -> completer.set(if (ok) Result.success() else Result.retry()) }
        val handle = client.postWeather(SyviDexRequest.fields(inputData))
        completer.addCancellationListener({ handle.cancel() }, Runnable::run)
        WORK_NAME
    }

    companion object {
        private const val WORK_NAME = "syvidex"

        fun start(context: Context, request: SyviDexRequest) {
            val work = OneTimeWorkRequest.Builder(SyviDexWorker::class.java)
                .setInputData(Data.Builder().putAll(request.toFields()).build())
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, work)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
