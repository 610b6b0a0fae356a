/*
 * Rows of the comments list: an item knows its layout and binds itself into a holder; the
 * adapter notes the holder an item is bound to (viewHolder) so the screen can scroll to it. A
 * toggleable item takes a listener for its expand toggle.
 */
package items

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class CommentsAdapterItem {
    val key: String get() = javaClass.simpleName + "@" + System.identityHashCode(this)
    var viewHolder: RecyclerView.ViewHolder? = null
}

abstract class BaseItem : CommentsAdapterItem() {
    abstract fun getLayoutId(): Int
    abstract fun bindItem(viewHolder: ItemHolder, position: Int)
}

class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val root: View get() = itemView
}

interface ToggleListener

interface Toggleable {
    fun setToggleListener(onToggleListener: ToggleListener)
}
