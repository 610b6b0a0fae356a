/*
 * Writes a screenshot of the stage view as a JPEG file. paint renders the frame first; the view is
 * then drawn into a bitmap (mode 2: the centred square of it) and saved to the path, where
 * "cache://name" is name in the app's cache. url is the file's content Uri under the file
 * provider authority, for sharing. A silent task does not announce the saved file.
 */
package yo.lib.mp.window

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import rs.core.RsError
import rs.core.logInfo
import rs.core.task.BackgroundTask

class ExportScreenshotFileTask(
    private val view: View,
    private val path: String,
    private val mode: Int,
    private val authority: String,
    private val paint: () -> Unit,
) : BackgroundTask() {
    var url: String? = null
        private set
    private var silent = false

    fun setSilent(value: Boolean) {
        silent = value
    }

    override fun doStart() {
        paint()
        val width = view.width
        val height = view.height
        if (width <= 0 || height <= 0) {
            errorFinish(RsError("error", "the stage view has no size"))
            return
        }
        val side = minOf(width, height)
        val bitmap = if (mode == 2) Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888) else Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (mode == 2) canvas.translate(-(width - side) / 2f, -(height - side) / 2f)
        view.draw(canvas)
        val context = view.context
        val file = if (path.startsWith("cache://")) File(context.cacheDir, path.removePrefix("cache://")) else File(path)
        try {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: IOException) {
            errorFinish(RsError("error", e.message ?: "screenshot not written"))
            return
        } finally {
            bitmap.recycle()
        }
        url = FileProvider.getUriForFile(context, authority, file).toString()
        if (!silent) logInfo("screenshot saved: $url")
        done()
    }
}
