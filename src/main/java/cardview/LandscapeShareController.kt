/*
 * Shares a landscape from the card: a send intent with the landscape's page address and name, in
 * a chooser, handed to onIntent. onProgress brackets the work, onError reports a landscape that
 * can't be shared.
 */
package cardview

import android.app.Activity
import android.content.Intent
import carditem.LandscapeItem
import i18n.StringUtils

class LandscapeShareController(private val activity: Activity) {
    var onError: ((String?) -> Unit)? = null
    var onProgress: ((Boolean) -> Unit)? = null
    var onIntent: ((Intent) -> Unit)? = null

    fun share(item: LandscapeItem) {
        val info = item.info
        if (info == null || !info.hasManifest) {
            onError?.invoke(StringUtils.translate("Error"))
            return
        }
        onProgress?.invoke(true)
        val name = info.manifest.name ?: item.landscapeId
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, name)
            .putExtra(Intent.EXTRA_TEXT, name + "\n" + item.contentUrl)
        onProgress?.invoke(false)
        onIntent?.invoke(Intent.createChooser(send, StringUtils.translate("Share")))
    }

    fun dispose() {
        onError = null
        onProgress = null
        onIntent = null
    }
}
