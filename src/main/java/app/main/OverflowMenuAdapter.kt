/*
 * The overflow menu list's rows: one text row per item, headers (type 1) in bold and not tappable.
 */
package app.main

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * Backs the overflow menu's list: each position maps directly to an item, and its id is the
 * position itself. getView reuses a recycled TextView when it can, then sets its padding, label
 * and weight from the item.
 */
class OverflowMenuAdapter(private val activity: Activity, private val items: List<OverflowMenuViewModel.Item>) : BaseAdapter() {
    override fun getCount(): Int = items.size

    override fun getItem(position: Int): OverflowMenuViewModel.Item = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun isEnabled(position: Int): Boolean = items[position].type != 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The safe cast builds a new row when convertView is null or is not a TextView.
        val view = convertView as? TextView ?: TextView(activity).apply {
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val item = items[position]
        // 12 dp in pixels: at density 2.0 this is 24 px, so the right padding is 48 px.
        val padding = (12 * activity.resources.displayMetrics.density).toInt()
        view.setPadding(padding, padding, padding * 2, padding)
        view.text = item.label
        // Set on every call so a reused header row doesn't stay bold.
        view.setTypeface(null, if (item.type == 1) Typeface.BOLD else Typeface.NORMAL)
        return view
    }
}
