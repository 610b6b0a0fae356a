/*
 * The app's host-wide UI record: how many times the overflow menu was opened in this process.
 */
package f5

class AppHost private constructor() {
    var menuOpenCount = 0
        private set

    fun onMenuOpened() {
        menuOpenCount++
    }

    companion object {
        private val instance = AppHost()

        fun getInstance(): AppHost = instance
    }
}
