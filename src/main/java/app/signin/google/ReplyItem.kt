/*
 * Binds one reply row in a recycled list: it indents the row by its nesting index, builds a title
 * from the author (and sometimes the previous item's author), and composes the body text with an
 * inline reply link and a vote toggle. bindItem stores the holder first, because bindFooter,
 * bindTitle and highlightRange read it and do nothing while it is null. Taps are forwarded to
 * ItemCallbacks with the holder's bindingAdapterPosition. A vote tap changes the comment's counts
 * in place and then rebuilds the body.
 */
package app.signin.google

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.comments.CommentItem
import app.context.Prefs
import app.vkid.ToggleView
import base.AttrRes
import base.BoolRes
import base.DimenRes
import base.IconRes
import ui.Dp
import ui.ThemeUtils
import common.Clock
import common.Counts
import items.BaseItem
import items.ItemHolder
import items.ToggleListener
import items.Toggleable
import i18n.StringUtils as SessionStore
import replies.DrawableRes
import replies.LayoutRes
import viewutil.ViewUtils
import java.util.Locale

class ReplyItem(
    private val previousItem: CommentItem?,
    val item: CommentItem,
    private val index: Int = 0,
    private val callbacks: ItemCallbacks? = null,
    val source: ToggleView? = null
) : BaseItem(), Toggleable {

    private var toggleView: ToggleView? = null

    val toggleListener: ToggleListener?
        get() = toggleView

    var expanded = false

    var holder: ItemHolder? = null
        private set

    private val maxVisible = 3
    val position get() = index
    val listener get() = callbacks

    /**
     * Switches the comment's vote between 1 and 0 and moves voteCount by one (userVote 1,
     * voteCount 4 becomes 0, 3). It then notifies the listener and rebuilds the body so the icon
     * and count show the new state.
     */
    private class ToggleClickSpan(
        private val comment: CommentItem,
        private val reply: ReplyItem,
        private val holder: ItemHolder
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            if (comment.userVote > 0) {
                comment.userVote = 0
                comment.voteCount--
            } else {
                comment.userVote = 1
                comment.voteCount++
            }
            reply.listener?.onToggle(
                holder.bindingAdapterPosition, comment
            )
            reply.bindReplyAction(holder, comment)
        }

        /**
         * Removes the underline so the clickable range draws like plain text.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }

    /**
     * The button is shown only for an expandable comment with no loaded replies and state 3; the
     * click listener is attached only in that case.
     */
    private fun bindMoreButton(holder: ItemHolder, comment: CommentItem) {
        val show = comment.isExpandable &&
                comment.replies.isEmpty() &&
                comment.state == 3
        ViewUtils.setVisible(ItemViews.getMoreButton(holder), show)
        if (show) {
            ItemViews.getMoreButton(holder).isEnabled = true
            ItemViews.getMoreButton(holder).text = SessionStore.localize("More") + "..."
            ItemViews.getMoreButton(holder).setOnClickListener { view ->
                onMoreClicked(holder, this, view)
            }
        }
    }

    private fun onMoreClicked(holder: ItemHolder, reply: ReplyItem, view: View) {
        // Stays disabled until the next bind re-enables it, so repeated taps do not send duplicate
        // onMoreClick calls.
        ItemViews.getMoreButton(holder).isEnabled = false
        reply.listener?.onMoreClick(
            holder.bindingAdapterPosition, reply
        )
    }

    private fun bindReplyAction(holder: ItemHolder, comment: CommentItem) {
        ItemViews.getIcon(holder).visibility = if (comment.isOwn) View.VISIBLE else View.GONE
        // Without LinkMovementMethod the ClickableSpans in the body would never receive taps.
        ItemViews.getBodyView(holder).movementMethod = LinkMovementMethod.getInstance()
        val reply = SessionStore.localize("Reply")
            .uppercase(Locale.getDefault())
        val text = SpannableStringBuilder()
        text.append(comment.text)
        text.append("  ")
        // Example: comment text "Hi" plus two spaces gives replyStart 4; a five-letter reply label
        // then gives end 9.
        val replyStart = text.length
        text.append(reply)
        val end = text.length
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                listener?.onReplyClick(
                    holder.bindingAdapterPosition, comment
                )
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }, replyStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(StyleSpan(Typeface.BOLD), replyStart, end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(AbsoluteSizeSpan(12, true), replyStart, end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(
            Color.parseColor("#ff979797")
        ), replyStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val toggleStart = text.length
        // the characters from toggleStart + 2 to toggleStart + 4 are drawn as the vote icon
        text.append("  ")
        text.append("  ")
        // The no-break space keeps the count on the same line as the icon. The string is empty
        // when voteCount is zero or less, and the count styling below is then skipped.
        val votes = if (comment.voteCount > 0) "\u00a0" + Counts.format(comment.voteCount) else ""
        text.append(votes)
        text.append("  ")
        text.append("  ")
        text.append("  ")
        val toggleEnd = text.length
        // checkNotNull throws if the drawable cannot be loaded for this context.
        val drawable = checkNotNull(
            ContextCompat.getDrawable(
                holder.itemView.context,
                if (comment.userVote > 0) DrawableRes.voteActive
                else IconRes.voteInactive
            )
        )
        // ImageSpan draws using the drawable's own bounds, so they must be set before the span is
        // used.
        val toggleDrawableSize = Dp.toPx(holder.itemView.context, 18)
        drawable.setBounds(0, 0, toggleDrawableSize, toggleDrawableSize)
        text.setSpan(ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM),
            toggleStart + 2, toggleStart + 4,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The click range covers the padding spaces around the icon and the count, so taps near
        // the icon also toggle the vote.
        text.setSpan(
            ToggleClickSpan(comment, this, holder),
            toggleStart, toggleEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        if (votes.isNotEmpty()) {
            // The size span starts at the icon, but the color and bold spans start after it and
            // cover only the count and the trailing spaces.
            text.setSpan(
                AbsoluteSizeSpan(16, true), toggleStart + 2, toggleEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            text.setSpan(
                ForegroundColorSpan(Color.parseColor("#ff979797")),
                toggleStart + 4, toggleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            text.setSpan(StyleSpan(Typeface.BOLD), toggleStart + 4, toggleEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        ItemViews.getBodyView(holder).text = text
    }

    /**
     * Sets plain body text; when compact mode is off, bindItem later replaces it with the spanned
     * text from bindReplyAction.
     */
    private fun bindFooter() {
        holder?.let { holder ->
            ItemViews.getBodyView(holder).text = item.text
            ItemViews.getBodyView(holder).isClickable = true
            if (!expanded) {
                bindMoreButton(holder, item)
            } else {
                ViewUtils.setVisible(ItemViews.getMoreButton(holder), false)
            }
        }
    }

    private fun bindTitle(comment: CommentItem) {
        // Depends on bindItem having stored the holder; before that, nothing is bound.
        val holder = holder ?: return
        val name = comment.author.name
        // For own comments a fixed label replaces the name; in debug mode the author's name is
        // wrapped inside that label.
        val make = if (Clock.debugMode) "Sunframe($name)" else "Sunframe"
        val postfix = if (comment.isOwn) make else name
        val text = SpannableStringBuilder()
        text.append(postfix)
        if (comment.isOwn) {
            highlightRange(text, 0, make.length)
        }
        // The previous author is added only for rows deeper than maxVisible.
        if (previousItem != null && index > maxVisible) {
            val first = previousItem.author.name
            val prev = if (previousItem.isOwn) make else first
            // In right-to-left layouts the previous author is put first. Inserting at 0 moves the
            // spans already set, so the earlier highlight stays on its text. The new highlight
            // then covers 0 to make.length.
            if (holder.itemView.context.resources.getBoolean(BoolRes.rtl)) {
                text.insert(0, " <- ")
                text.insert(0, prev)
                if (previousItem.isOwn) {
                    highlightRange(text, 0, make.length)
                }
            } else {
                text.append(" -> ")
                text.append(prev)
                if (previousItem.isOwn) {
                    // In left-to-right layouts the previous author's label is the last make.length
                    // characters.
                    highlightRange(text, text.length - make.length, text.length)
                }
            }
        }

        ItemViews.getTitle(holder).text = text
    }

    private fun highlightRange(text: SpannableStringBuilder, start: Int, end: Int) {
        // Needs the holder's context to resolve the themed color.
        val holder = holder ?: return
        text.setSpan(
            StyleSpan(Typeface.BOLD), start, end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val color = ThemeUtils.resolveColor(
            holder.itemView.context, AttrRes.secondaryText
        )
        text.setSpan(
            ForegroundColorSpan(color), start, end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private fun onActionClicked(reply: ReplyItem, holder: ItemHolder, view: View) {
        reply.listener?.onActionClick(
            view, holder.bindingAdapterPosition, reply.item)
    }

    override fun setToggleListener(onToggleListener: ToggleListener) {
        // Throws ClassCastException if the listener is not a ToggleView.
        toggleView = onToggleListener as ToggleView
    }

    override fun getLayoutId(): Int {
        return LayoutRes.replyItem
    }

    override fun bindItem(viewHolder: ItemHolder, position: Int) {
        this.holder = viewHolder
        val padding = Dp.toPx(viewHolder.itemView.context, 12)
        val itemPadding = viewHolder.itemView.context.resources.getDimensionPixelSize(
            DimenRes.itemPadding
        )

        val newPadding = viewHolder.itemView.context.resources.getDimensionPixelSize(
            DimenRes.indentStep
        )
        // Example: index 2 gives 12dp in pixels plus itemPadding plus one indentStep. Any index of
        // maxVisible or more is capped at two indentSteps.
        val pad = padding + itemPadding + if (index < maxVisible) {
            newPadding * (index - 1)
        } else newPadding * (maxVisible - 1)

        val view = viewHolder.root
        ViewCompat.setPaddingRelative(
            view, pad, view.paddingTop, itemPadding, view.paddingBottom
        )

        // Content is visible only while expanded is true.
        ViewUtils.setVisible(ItemViews.getContentView(viewHolder), expanded)
        bindFooter()
        ViewUtils.setVisible(ItemViews.getInfoView(viewHolder), Clock.debugMode)
        ItemViews.getInfoView(viewHolder).text = item.debugInfo

        bindTitle(item)
        // The divider is hidden in compact mode, but its click listener is set either way and
        // reports the tap as an action on this reply.
        ViewUtils.setVisible(ItemViews.getDivider(viewHolder), !Prefs.compact)
        ItemViews.getDivider(viewHolder).setOnClickListener {
            onActionClicked(this, viewHolder, it)
        }

        // Reported before the reply action is bound, so the callback sees the body as bindFooter
        // left it.
        listener?.onBound(
            position, this@ReplyItem
        )

        if (!Prefs.compact) {
            bindReplyAction(viewHolder, item)
        }
    }
}
