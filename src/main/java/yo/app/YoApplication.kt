/*
 * The app's process start: records the Application and initializes the system context on the
 * main thread before any screen is created, then loads the app model.
 */
package yo.app

import android.app.Application
import app.context.RsSystemContext
import appcore.ApplicationContextAccess
import yo.lib.mp.model.YoModel

class YoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ApplicationContextAccess.application = this
        RsSystemContext.initialize(this)
        YoModel.load(this)
    }
}
