/*
 * Location options: when the selected location was last changed (0 = never).
 */
package yo.core.options

object LocationOptions {
    private var updateTime by longPref("location_lastUpdateTime", 0L)

    fun lastUpdateTime(): Long = updateTime

    fun setLastUpdateTime(time: Long) {
        updateTime = time
    }
}
