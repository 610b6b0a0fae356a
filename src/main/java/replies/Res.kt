/*
 * The reply row's layout and its active vote icon.
 */
package replies

import yo.app.R

object DrawableRes {
    val voteActive = R.drawable.ic_vote_active
}

object LayoutRes {
    val replyItem = R.layout.reply_item
}
