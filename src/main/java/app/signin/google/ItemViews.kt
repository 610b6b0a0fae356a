/*
 * Finds the child views of a reply row by id from the holder's item view. Every call runs
 * findViewById again with no caching. Some getter names differ from their ids: getInfoView returns
 * the footer view.
 */
package app.signin.google

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import base.IdRes
import items.ItemHolder
import yo.app.R

object ItemViews {
    fun getTitle(holder: ItemHolder): TextView = holder.itemView.findViewById(R.id.title)
    fun getIcon(holder: ItemHolder): ImageView = holder.itemView.findViewById(R.id.icon)
    fun getDivider(holder: ItemHolder): View = holder.itemView.findViewById(R.id.divider)
    fun getInfoView(holder: ItemHolder): TextView = holder.itemView.findViewById(R.id.footer)
    fun getBodyView(holder: ItemHolder): TextView = holder.itemView.findViewById(R.id.body)
    fun getMoreButton(holder: ItemHolder): Button = holder.itemView.findViewById(R.id.moreButton)
    /**
     * This id comes from IdRes rather than the R class used by the other getters.
     */
    fun getContentView(holder: ItemHolder): View = holder.itemView.findViewById(IdRes.content)
}
