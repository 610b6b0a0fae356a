/*
 * A settings-style row: a title with a summary line under it.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The title is added before the summary, so the vertical layout shows the summary under it.
 */
class PropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    val titleView = TextView(context)
    val summaryView = TextView(context)

    init {
        orientation = VERTICAL
        addView(titleView)
        addView(summaryView)
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setSummary(summary: String?) {
        summaryView.text = summary
    }

    /**
     * Keeps the current left and right padding and sets the same value at top and bottom; for
     * example, 12 gives (left, 12, right, 12).
     */
    fun setTopBottomPadding(padding: Int) {
        setPadding(paddingLeft, padding, paddingRight, padding)
    }
}
