/*
 * What the landscape card's view model hands the screen: an action button (shown or not, label),
 * a switch row, a confirm or choice dialog request, a link to open for a result, and the footer's
 * loading state under the comments.
 */
package cardui

import args.ArgMap

class BottomBarItem(val isVisible: Boolean, val label: String = "")

class SwitchItem(val label: String, val checked: Boolean)

class ConfirmData(val message: String, val options: List<String>? = null)

class LinkRequest(val url: String, val args: ArgMap?, val requestCode: Int)

enum class CommentsLoadingStatus { IDLE, LOADING, MORE, ERROR }
