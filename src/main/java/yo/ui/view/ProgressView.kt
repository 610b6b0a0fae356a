/*
 * A "please wait" overlay: a spinner with a text over the screen. Unless cancelable, it takes
 * every touch, so the screen beneath can't be used; a cancelable one hides on a tap.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val textView = TextView(context)
    private var cancelable = true

    init {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL
        column.addView(ProgressBar(context))
        column.addView(textView)
        addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setBackgroundColor(0x80000000.toInt())
        setOnClickListener { if (cancelable) visibility = GONE }
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }
}
