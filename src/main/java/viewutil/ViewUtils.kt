/*
 * View helpers: visible (VISIBLE/GONE) and shown (VISIBLE/INVISIBLE, keeps its space), a call
 * after the view's next layout pass, and the inflater of a view's context.
 */
package viewutil

import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver

object ViewUtils {
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setShown(view: View, shown: Boolean) {
        view.visibility = if (shown) View.VISIBLE else View.INVISIBLE
    }

    fun doOnNextLayout(view: View, action: () -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                action()
            }
        })
        view.requestLayout()
    }

    fun getInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)
}
