/*
 * App-level options: when the user last chose to rate the app.
 */
package yo.core.options

object AppOptions {
    private var storedRateClickTime by longPref("rateClickTime", 0L)

    fun setRateClickTime(time: Long) {
        storedRateClickTime = time
    }
}
