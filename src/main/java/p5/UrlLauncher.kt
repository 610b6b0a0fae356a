/*
 * Opens a web address in whatever app views it (a new task from the application context).
 */
package p5

import android.content.Intent
import android.net.Uri
import app.context.RsSystemContext

object UrlLauncher {
    fun open(url: String) {
        val context = RsSystemContext.requireInstance.getAppContext()
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
