/*
 * The app's process start: turns on the developer build (MpLogger.rd) when the setting
 * yo.developer is true, records the Application and initializes the system context on the main
 * thread before any screen is created, then loads the app model. It also gives WorkManager its
 * configuration: WorkManager sets itself up from it the first time background work is asked for.
 */
package yo.app

import android.app.Application
import androidx.work.Configuration
import app.context.RsSystemContext
import appcore.ApplicationContextAccess
import rs.core.MpLogger
import yo.lib.mp.model.YoModel

class YoApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        if (System.getProperty("yo.developer").toBoolean()) MpLogger.rd = true
        ApplicationContextAccess.application = this
        RsSystemContext.initialize(this)
        YoModel.load(this)
    }
}
