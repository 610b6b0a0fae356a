/*
 * The comments code's log: tagged lines through the engine's log functions.
 */
package app.comments.log

import rs.core.severe

object CommentTreeLogger {
    fun log(tag: String, message: String) = rs.core.log(tag, message)

    fun info(tag: String, message: String) = rs.core.log(tag, message)

    fun error(tag: String, message: String) = severe("$tag: $message")
}
