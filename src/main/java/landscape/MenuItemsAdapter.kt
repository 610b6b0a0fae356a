/*
 * The rows of a choice menu: each entry's emoji (if any) before its label.
 */
package landscape

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import ui.MenuItemModel

class MenuItemsAdapter(context: Context, items: List<MenuItemModel>) :
    ArrayAdapter<MenuItemModel>(context, android.R.layout.simple_list_item_1, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        val item = getItem(position)!!
        view.text = listOfNotNull(item.emoji, item.label).joinToString(" ")
        return view
    }
}
