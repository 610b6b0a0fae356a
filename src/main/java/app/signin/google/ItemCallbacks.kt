/*
 * What a reply row reports, with its adapter position: a vote toggle, a tap on "More", on the
 * reply link or on the row's action area, and that it was bound.
 */
package app.signin.google

import android.view.View
import app.comments.CommentItem

interface ItemCallbacks {
    fun onToggle(position: Int, comment: CommentItem)
    fun onMoreClick(position: Int, reply: ReplyItem)
    fun onReplyClick(position: Int, comment: CommentItem)
    fun onActionClick(view: View, position: Int, comment: CommentItem)
    fun onBound(position: Int, reply: ReplyItem)
}
