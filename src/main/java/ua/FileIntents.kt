/*
 * Sharing a landscape as a file: the landscape's export file in the app's cache (where
 * app.main.LandscapeExportTask writes it), its content Uri under a file provider authority, and
 * the send intent that grants the receiver read access to it.
 */
package ua

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfo

object FileIntents {
    /** cache/landscapes/<file name of the landscape's local id>. */
    fun exportFile(context: Context, info: LandscapeInfo): File {
        val id = checkNotNull(info.id) { "landscape without id" }
        val name = File(checkNotNull(Uri.parse(id).path) { "not a file id: $id" }).name
        return File(File(context.cacheDir, "landscapes"), name)
    }

    fun getUri(context: Context, info: LandscapeInfo, authority: String): Uri =
        FileProvider.getUriForFile(context, authority, exportFile(context, info))

    fun toIntent(uri: Uri): Intent = Intent(Intent.ACTION_SEND)
        .setType("application/octet-stream")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
