/*
 * The new-comment field of the card: a view-less fragment that puts a text field and a send
 * button into the comments block (setAnchor, once per anchor view); sending queues the comment in
 * the card's CommentsViewModel, which asks for sign-in first when needed.
 */
package comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.comments.CommentsViewModel
import i18n.StringUtils
import yo.app.R

class CommentEditFragment : Fragment() {
    fun setAnchor(anchor: View) {
        val group = anchor as ViewGroup
        if (group.findViewById<View>(R.id.comment_input) != null) return
        val view = LayoutInflater.from(group.context).inflate(R.layout.comment_edit, group, false)
        group.addView(view, 0)
        val input = view.findViewById<EditText>(R.id.comment_input)
        input.hint = StringUtils.translate("Add a comment")
        val send = view.findViewById<Button>(R.id.comment_send)
        send.text = StringUtils.translate("Send")
        send.setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            ViewModelProvider(requireParentFragment())[CommentsViewModel::class.java].queueComment(text)
            input.text = null
        }
    }
}
