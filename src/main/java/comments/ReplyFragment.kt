/*
 * The reply panel of the card: open shows it in its container with the title ("Reply to ...") for
 * one comment; sending queues the reply in the card's CommentsViewModel and closes it.
 * onVisibilityChange tells whether the comments block shows (false while the panel is open).
 */
package comments

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.comments.CommentItem
import app.comments.CommentsViewModel
import i18n.StringUtils
import yo.app.R

class ReplyFragment : Fragment() {
    var onVisibilityChange: ((Boolean) -> Unit)? = null
    private var container: ViewGroup? = null

    fun setContainer(container: ViewGroup) {
        this.container = container
    }

    fun isOpen(): Boolean = (container?.childCount ?: 0) > 0

    fun open(item: CommentItem, title: String) {
        val container = checkNotNull(container)
        container.removeAllViews()
        val panel = LayoutInflater.from(container.context).inflate(R.layout.reply_panel, container, false)
        container.addView(panel)
        panel.findViewById<TextView>(R.id.reply_title).text = title
        val input = panel.findViewById<EditText>(R.id.reply_input)
        val send = panel.findViewById<Button>(R.id.reply_send)
        send.text = StringUtils.translate("Send")
        send.setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            ViewModelProvider(requireParentFragment())[CommentsViewModel::class.java].queueReply(text, item)
            close()
        }
        onVisibilityChange?.invoke(false)
    }

    fun close() {
        container?.removeAllViews()
        onVisibilityChange?.invoke(true)
    }
}
