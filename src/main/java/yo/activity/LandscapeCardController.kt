/*
 * Opens landscape pages (http://landscape.<domain>/l/<n>) in the landscape card screen: the page
 * (without its anchor) is the card's item, shown for the selected location; a "#commento-<hex>"
 * anchor becomes the comment to scroll to, on the comments site of the link's domain
 * (landscape.<domain>); the caller's extras ride along. The card starts for a result through the
 * main fragment's result controller, so the window hears it close; a landscape selected there
 * (landscapeId, no surprise) opens in the window. Without the card screen in the build it says so.
 */
package yo.activity

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.Fragment
import i18n.StringUtils as I18n
import rs.core.log
import yo.lib.mp.model.YoModel

class LandscapeCardController(val fragment: Fragment) {
    fun openUrl(url: String, extras: Map<String?, Any?> = emptyMap()) {
        val context = fragment.requireContext()
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri).setClassName(context, CARD_ACTIVITY)
        intent.putExtra("item", url.substringBefore('#'))
        intent.putExtra("locationId", YoModel.locationManager.selectedId)
        uri.fragment?.removePrefix(COMMENT_ANCHOR)?.let {
            intent.putExtra("commentHex", it)
            intent.putExtra("domain", uri.authority?.removePrefix(LANDSCAPE_HOST))
            intent.putExtra("scrollToComments", true)
        }
        for ((key, value) in extras) {
            when (value) {
                is String -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
            }
        }
        if (runCatching { Class.forName(CARD_ACTIVITY) }.isFailure) {
            log("LandscapeCardController: no landscape card in this build, url=$url")
            Toast.makeText(context, I18n.translate("Landscape card is not available"), Toast.LENGTH_SHORT).show()
            return
        }
        val main = fragment as MainFragment
        main.activityResultController.events.once { result ->
            val data = result.values[1] as Intent?
            val landscapeId = data?.getStringExtra("landscapeId")
            if (result.values[0] == true && landscapeId != null && !data.hasExtra("surpriseId")) {
                main.win.saveLandscapeSelection(landscapeId, null)
                main.win.syncLandscape(true)
            }
        }
        main.activityResultController.startResult(fragment, intent)
    }

    private companion object {
        const val CARD_ACTIVITY = "yo.host.ui.landscape.card.LandscapeCardDialogActivity"
        const val COMMENT_ANCHOR = "commento-"
        const val LANDSCAPE_HOST = "landscape."
    }
}
