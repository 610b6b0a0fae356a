/*
 * Empty filler rows under the comments, so the list can scroll its comments to the top before
 * they have come.
 */
package cardview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

class PlaceholderViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var count = 0

    fun setCount(count: Int) {
        if (this.count == count) return
        this.count = count
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = count

    override fun getItemId(position: Int): Long = -100L - position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(-1, parent.resources.getDimensionPixelSize(R.dimen.placeholder_item_height))
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
}
