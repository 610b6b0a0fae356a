/*
 * The comments of the card: a view-less fragment that opens the landscape's comments in the
 * card's CommentsViewModel, turns the comment tree into reply rows for the card's list (attach)
 * and hands the rows' taps on: vote, reply, more replies, the action menu (with its report mail and
 * the block and shadow-ban confirmations), and "shown" for paging. It reports the loading state and
 * error text for the footer.
 */
package comments

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.comments.CommentItem
import app.comments.CommentsViewModel
import app.signin.google.ItemCallbacks
import app.signin.google.ReplyItem
import cardui.CommentsLoadingStatus
import i18n.StringUtils
import runtime.Arguments
import ui.ScriptOptions

class CommentsFragment : Fragment(), ItemCallbacks {
    var onLoadingStatusChange: ((CommentsLoadingStatus) -> Unit)? = null
    var onStatusText: ((String?) -> Unit)? = null
    private var adapter: CommentsAdapter? = null

    private val viewModel: CommentsViewModel
        get() = ViewModelProvider(requireParentFragment())[CommentsViewModel::class.java]

    // The footer's "More" is worked out again from the new list: the state alone changes before it.
    private val onListChange: (List<CommentItem>?) -> Unit = { rebuild(); onProgressChange(viewModel.progressState.get()) }
    private val onProgressChange: (ScriptOptions) -> Unit = { onLoadingStatusChange?.invoke(toStatus(it)) }
    private val onError: (String?) -> Unit = { onStatusText?.invoke(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vm = viewModel
        vm.commentsList.onChange(onListChange)
        vm.progressState.onChange(onProgressChange)
        vm.errorMessage.onChange(onError)
        vm.onCommentPosted = { _, _ -> rebuild() }
        vm.onMessage = { Toast.makeText(requireContext(), it.text, Toast.LENGTH_SHORT).show() }
        vm.onShowCommentActionsPopup = { items -> showActions(items) }
        // A further page is appended to the list the view model already holds, so it is not a new value.
        vm.onCommentsLoaded = { rebuild() }
        vm.onReportCallback = { subject, body -> report(subject, body) }
        vm.onBlockCallback = { i, message -> confirm(message) { viewModel.blockUser(i) } }
        vm.onShadowBanCallback = { i, message -> confirm(message) { viewModel.unblockUser(i) } }
        vm.onArgumentsChanged(Arguments(requireArguments()))
    }

    override fun onDestroy() {
        val vm = viewModel
        vm.commentsList.offChange(onListChange)
        vm.progressState.offChange(onProgressChange)
        vm.errorMessage.offChange(onError)
        super.onDestroy()
    }

    fun attach(recyclerView: RecyclerView, adapter: CommentsAdapter) {
        // The card attaches on every header bind; a rebuild would bind the header again.
        if (this.adapter === adapter) return
        this.adapter = adapter
        // The card attaches while its header binds, when the list takes no adapter changes.
        if (recyclerView.isComputingLayout) recyclerView.post { rebuild() } else rebuild()
    }

    private fun toStatus(state: ScriptOptions): CommentsLoadingStatus = when (state) {
        ScriptOptions.PROGRESS -> CommentsLoadingStatus.LOADING
        ScriptOptions.ERROR -> CommentsLoadingStatus.ERROR
        // A linked thread (hex) comes whole; its count is the thread's size, not the top-level list's.
        else -> if (requireArguments().getString("hex") == null && (viewModel.commentsList.get()?.size ?: 0) < viewModel.commentsStats.count) CommentsLoadingStatus.MORE else CommentsLoadingStatus.IDLE
    }

    private fun rebuild() {
        val adapter = adapter ?: return
        val userId = viewModel.currentUser.get()?.id
        val rows = ArrayList<ReplyItem>()
        var previous: CommentItem? = null
        fun add(item: CommentItem) {
            item.isOwn = userId != null && item.author?.id == userId
            rows.add(ReplyItem(previous, item, item.level, this))
            previous = item
            item.children.forEach { add(it) }
        }
        viewModel.commentsList.get()?.forEach { add(it) }
        adapter.setItems(rows)
    }

    private var actionPosition = -1
    private var actionItem: CommentItem? = null

    private fun showActions(items: List<ui.MenuItem>) {
        val position = actionPosition
        val item = actionItem ?: return
        AlertDialog.Builder(requireContext())
            .setItems(items.map { it.label }.toTypedArray()) { _, which ->
                when (items[which].id) {
                    0 -> viewModel.onReplyClicked(position)
                    1 -> viewModel.deleteComment(item)
                    2 -> viewModel.reportComment(position)
                    3 -> viewModel.confirmBlock(position)
                    4 -> viewModel.confirmShadowBan(position)
                }
            }
            .show()
    }

    private fun confirm(message: String, action: () -> Unit) {
        AlertDialog.Builder(requireContext()).setMessage(message)
            .setPositiveButton(StringUtils.translate("Yes")) { _, _ -> action() }
            .setNegativeButton(StringUtils.translate("Cancel"), null)
            .show()
    }

    /** A report is a mail: the view model's subject, and a body that quotes and links the comment. */
    private fun report(subject: String, body: String) {
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body)
        startActivity(Intent.createChooser(mail, StringUtils.translate("Report")))
    }

    override fun onToggle(position: Int, comment: CommentItem) = viewModel.voteComment(position, comment.userVote)

    override fun onMoreClick(position: Int, reply: ReplyItem) = viewModel.loadReplies(reply.item) { rebuild() }

    override fun onReplyClick(position: Int, comment: CommentItem) = viewModel.onReplyClicked(position)

    override fun onActionClick(view: View, position: Int, comment: CommentItem) {
        actionPosition = position
        actionItem = comment
        viewModel.showCommentActions(position, comment)
    }

    override fun onBound(position: Int, reply: ReplyItem) = viewModel.onCommentItemShown(reply.item)

    companion object {
        fun newInstance(url: String, commentHex: String?, domain: String?): CommentsFragment =
            CommentsFragment().apply {
                arguments = Bundle().apply {
                    putString("shortId", url.trimEnd('/').substringAfterLast('/'))
                    putString("hex", commentHex)
                    putString("domain", domain)
                }
            }
    }
}
