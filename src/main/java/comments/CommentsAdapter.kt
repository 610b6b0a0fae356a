/*
 * The comment rows of the card's list, in tree order (a comment, then its replies). Each row
 * binds itself from its own layout; the adapter notes which holder a row is bound to.
 */
package comments

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import items.BaseItem
import items.ItemHolder

class CommentsAdapter : RecyclerView.Adapter<ItemHolder>() {
    private var items: List<BaseItem> = emptyList()

    init {
        setHasStableIds(true)
    }

    fun setItems(list: List<BaseItem>) {
        items = list
        notifyDataSetChanged()
    }

    fun getItem(index: Int): BaseItem = items[index]

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = System.identityHashCode(items[position]).toLong()

    override fun getItemViewType(position: Int): Int = items[position].getLayoutId()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder =
        ItemHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = items[position]
        item.viewHolder = holder
        item.bindItem(holder, position)
    }

    override fun onViewRecycled(holder: ItemHolder) {
        items.firstOrNull { it.viewHolder === holder }?.viewHolder = null
    }
}
