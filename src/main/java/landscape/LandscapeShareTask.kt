/*
 * Shares a landscape that lives on this device (a local file or a content URL): its result is a
 * send intent carrying the landscape's address and name, in a chooser.
 */
package landscape

import android.content.Intent
import rs.core.task.BackgroundTask
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeShareTask(private val info: LandscapeInfo) : BackgroundTask() {
    var resultIntent: Intent? = null
        private set

    override fun doStart() {
        val name = if (info.hasManifest) info.manifest.name else null
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, info.id)
        if (name != null) send.putExtra(Intent.EXTRA_SUBJECT, name)
        resultIntent = Intent.createChooser(send, name)
        done()
    }
}

object LandscapeShareTasks {
    fun createShareTask(info: LandscapeInfo): LandscapeShareTask = LandscapeShareTask(info)
}
