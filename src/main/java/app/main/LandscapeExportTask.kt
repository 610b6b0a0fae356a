/*
 * Exports a local landscape for sharing: copies its file (the path of its file:// id) into the
 * app's cache, where the file provider serves it, and then offers the send intent for it as the
 * result intent. A missing file ends the task with an error and no result intent.
 */
package app.main

import android.content.Intent
import android.net.Uri
import app.context.RsSystemContext
import java.io.File
import java.io.IOException
import rs.core.RsError
import rs.core.task.BackgroundTask
import ua.FileIntents
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeExportTask(private val info: LandscapeInfo) : BackgroundTask() {
    private var resultIntent: Intent? = null

    fun getResultIntent(): Intent? = resultIntent

    override fun doStart() {
        val context = RsSystemContext.requireInstance.getAppContext()
        val source = File(Uri.parse(info.id).path ?: "")
        try {
            source.copyTo(FileIntents.exportFile(context, info), overwrite = true)
        } catch (e: IOException) {
            errorFinish(RsError("error", e.message ?: "export failed"))
            return
        }
        resultIntent = ShareController.getLandscapeFileIntent(context, info)
        done()
    }
}
