/*
 * Opens landscape pages (http://landscape.<domain>/l/<n>) in the landscape card screen: the page
 * (without its anchor) is the card's item, shown for the selected location; a "#commento-<hex>"
 * anchor becomes the comment to scroll to, on the comments site of the link's domain
 * (landscape.<domain>); the caller's extras ride along. The card starts for a result through the
 * main fragment's result controller, so the window hears it close; a landscape selected there
 * (landscapeId, no surprise) opens in the window, a surprise chosen in it plays there. Without the
 * card screen in the build it says so.
 */
package yo.activity

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.Fragment
import i18n.StringUtils as I18n
import rs.core.log
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeCardController(val fragment: Fragment) {
    fun openUrl(url: String, extras: Map<String?, Any?> = emptyMap()) {
        val context = fragment.requireContext()
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri).setClassName(context, CARD_ACTIVITY)
        intent.putExtra("item", url.substringBefore('#'))
        intent.putExtra("locationId", YoModel.locationManager.selectedId)
        uri.fragment?.takeIf { it.startsWith(COMMENT_ANCHOR) }?.removePrefix(COMMENT_ANCHOR)?.let {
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
        val main = fragment as? MainFragment ?: return fragment.startActivity(intent)
        main.activityResultController.events.once { result -> onResult(main, result.values[0] == true, result.values[1] as? Intent) }
        main.activityResultController.startResult(fragment, intent)
    }

    /** A surprise chosen in the card plays in the window, as the organizer's result 14; a selected landscape opens there. */
    private fun onResult(main: MainFragment, ok: Boolean, data: Intent?) {
        val landscapeId = data?.getStringExtra("landscapeId")
        val surpriseId = data?.getStringExtra("surpriseId")
        if (surpriseId != null) {
            main.win.onLandscapeOrganizerResult(LandscapeOrganizerResult(14, landscapeId = landscapeId, surpriseId = surpriseId))
        } else if (ok && landscapeId != null) {
            main.win.saveLandscapeSelection(landscapeId, null)
            main.win.syncLandscape(true)
        }
    }

    private companion object {
        const val CARD_ACTIVITY = "yo.host.ui.landscape.card.LandscapeCardDialogActivity"
        const val COMMENT_ANCHOR = "commento-"
        const val LANDSCAPE_HOST = "landscape."
    }
}
