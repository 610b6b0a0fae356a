/*
 * The kind of device: a TV (leanback UI mode), a tablet (smallest width 600dp or more), and whether
 * its screen is wide (wider than high).
 */
package device

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import app.context.RsSystemContext

object DeviceInfo {
    private val context: Context
        get() = RsSystemContext.requireInstance.getAppContext()

    fun isTv(): Boolean {
        val manager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    fun isTablet(): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    fun isWide(): Boolean = context.resources.configuration.let { it.screenWidthDp > it.screenHeightDp }
}
