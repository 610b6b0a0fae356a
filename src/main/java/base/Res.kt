/*
 * The resources the comment rows read: the content view id, the secondary text color attribute,
 * the layout direction flag, the row paddings and the inactive vote icon.
 */
package base

import yo.app.R

object IdRes {
    val content = R.id.content
}

object AttrRes {
    val secondaryText = android.R.attr.textColorSecondary
}

object BoolRes {
    val rtl = R.bool.rtl
}

object DimenRes {
    val itemPadding = R.dimen.item_padding
    val indentStep = R.dimen.indent_step
}

object IconRes {
    val voteInactive = R.drawable.ic_vote_inactive
}
