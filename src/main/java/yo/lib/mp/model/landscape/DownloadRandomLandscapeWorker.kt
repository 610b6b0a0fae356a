/*
 * Background job that fetches the next random landscape: asks the landscape server for a random
 * landscape id (GET <base>/random, the id as text) and makes it the current "#random" landscape
 * on the main thread. A failed request is retried later.
 */
package yo.lib.mp.model.landscape

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import yo.lib.mp.model.YoModel

class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val id = try {
            val connection = URL(LandscapeServer.getLandscapeBaseUrl() + "/random").openConnection() as HttpURLConnection
            connection.inputStream.bufferedReader().use { it.readText().trim() }
        } catch (e: Exception) {
            return Result.retry()
        }
        if (id.isEmpty()) return Result.retry()
        Handler(Looper.getMainLooper()).post { YoModel.landscapeManager.randomController.switchTo(id) }
        return Result.success()
    }

    companion object {
        fun createRequestBuilder(): OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
    }
}
