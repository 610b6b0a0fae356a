/*
 * The app's process start: records the Application and initializes the system context on the
 * main thread before any screen is created.
 */
package yo.app

import android.app.Application
import app.context.RsSystemContext
import appcore.ApplicationContextAccess

class YoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ApplicationContextAccess.application = this
        RsSystemContext.initialize(this)
    }
}
