/*
 * The card's header row (toolbar, cover, title, buttons, switches, binding, server info): one row
 * whose every bind is reported to the listener, which wires it up; rebind binds it again.
 */
package cardview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    interface Listener {
        fun onBound(view: View)
    }
}

class HeaderViewAdapter(private val listener: HeaderViewHolder.Listener) : RecyclerView.Adapter<HeaderViewHolder>() {
    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = HEADER_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder =
        HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_header, parent, false))

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        listener.onBound(holder.itemView)
    }

    fun rebind() = notifyItemChanged(0)

    companion object {
        const val HEADER_ID = -1L
    }
}
