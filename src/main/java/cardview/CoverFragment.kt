/*
 * The card's cover in the portrait layout: a view-less fragment that fills the cover view the
 * card inflates (setContentView) with the landscape's cover; it starts the card's CoverViewModel
 * on the card's landscape and shows the cover once loaded.
 */
package cardview

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import cardmodel.CoverViewModel
import cardmodel.LandscapeCardViewModel
import carditem.LandscapeItem
import rs.core.event.EventListener
import yo.app.R

class CoverFragment : Fragment() {
    private var contentView: ImageView? = null
    private val onLoaded = EventListener<Boolean> { if (it) showCover() }

    fun setContentView(view: View) {
        contentView = view as ImageView
        view.contentDescription = requireArguments().getString(ARG_ID)
        if (isAdded && coverViewModel().isLoaded.value) showCover()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        coverViewModel().isLoaded.addListener(onLoaded)
        ViewModelProvider(requireParentFragment())[LandscapeCardViewModel::class.java].item.value?.let { coverViewModel().setItem(it) }
        // A cover loaded for an earlier header stays loaded: it shows at once.
        if (coverViewModel().isLoaded.value) showCover()
    }

    override fun onDestroy() {
        coverViewModel().isLoaded.removeListener(onLoaded)
        super.onDestroy()
    }

    private fun coverViewModel() = ViewModelProvider(requireParentFragment())[CoverViewModel::class.java]

    private fun showCover() {
        contentView?.setImageResource(R.drawable.landscape_cover_placeholder)
    }

    companion object {
        private const val ARG_ID = "landscapeId"

        fun newInstance(item: LandscapeItem): CoverFragment =
            CoverFragment().apply { arguments = Bundle().apply { putString(ARG_ID, item.landscapeId) } }
    }
}
