/*
 * The card list's spacing: a small gap under every row.
 */
package decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ui.Dp

class CardItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val gap = Dp.toPx(context, 1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = gap
    }
}
