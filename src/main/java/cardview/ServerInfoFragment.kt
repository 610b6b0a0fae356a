/*
 * The card's server info panel: the server a remote landscape comes from and its address there.
 * A view-less fragment that fills the panel the card inflates (setContainer).
 */
package cardview

import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import carditem.LandscapeItem
import i18n.StringUtils
import yo.app.R

class ServerInfoFragment : Fragment() {
    fun setContainer(panel: ViewGroup) {
        val url = requireArguments().getString(ARG_URL)
        panel.findViewById<TextView>(R.id.server_info_text).text =
            StringUtils.format("Server: {0}", Uri.parse(url).host) + "\n" + url
    }

    companion object {
        private const val ARG_URL = "url"

        fun newInstance(item: LandscapeItem): ServerInfoFragment =
            ServerInfoFragment().apply { arguments = Bundle().apply { putString(ARG_URL, item.contentUrl) } }
    }
}
