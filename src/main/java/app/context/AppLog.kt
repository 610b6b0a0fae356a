/*
 * The app's plain log line, used where no tag applies.
 */
package app.context

object AppLog {
    fun log(message: String) = rs.core.log(message)
}
