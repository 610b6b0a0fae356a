/*
 * A banner over the bottom of the main screen: title, message and a button, with a close mark.
 * show() adds it to the container; the button runs the click handler; closing runs the dismiss
 * handler, then removes it; dispose() removes it without that. isSubscribed: the banner is on the
 * screen (from show() until it is closed or disposed).
 */
package nativeui

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import yo.app.R

class NativeBannerBuilder(private val container: ViewGroup) {
    var title: CharSequence = ""
    var message: CharSequence = ""
    var buttonText: CharSequence = ""
    /** The feature the offer is about. */
    var feature: String? = null
    private var onClick: () -> Unit = {}
    private var onDismiss: () -> Unit = {}
    private var view: View? = null

    val isSubscribed: Boolean
        get() = view != null

    fun setOnClick(handler: () -> Unit) {
        onClick = handler
    }

    fun setOnDismiss(handler: () -> Unit) {
        onDismiss = handler
    }

    fun show() {
        val view = LayoutInflater.from(container.context).inflate(R.layout.native_banner, container, false)
        view.findViewById<TextView>(R.id.banner_title).text = title
        view.findViewById<TextView>(R.id.banner_message).text = message
        view.findViewById<TextView>(R.id.banner_button).apply {
            text = buttonText
            setOnClickListener { onClick() }
        }
        view.findViewById<View>(R.id.banner_close).setOnClickListener {
            onDismiss()
            dispose()
        }
        view.tag = feature
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        container.addView(view, params)
        this.view = view
    }

    fun dispose() {
        view?.let { container.removeView(it) }
        view = null
    }
}
