/*
 * Holds process-wide Android state: a main-thread Handler, the application context, a thread
 * controller and the default shared preferences. initialize creates the single instance from the
 * Application, and any later call only logs and returns. requireInstance throws until that first
 * call. The constructor loads the native library and records a failed load in nativeUnavailable
 * instead of throwing. It also registers the constructing thread as the main thread with
 * ThreadManager, so initialize must run on the main thread.
 */
package app.context

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.preference.PreferenceManager
import appcore.ApplicationContextAccess
import platform.PlatformInfo
import rs.core.log
import rs.core.thread.ThreadController
import rs.core.thread.ThreadManager
import rs.lib.android.RsAndroidNative

class RsSystemContext private constructor(application: Application) {
    val mainHandler: Handler = Handler(application.mainLooper)
    private val appContext: Context = application

    val threadChecker = ThreadController(mainHandler)

    val isMainThread: Boolean
        get() = threadChecker.isCurrentThread()

    /**
     * Throws IllegalThreadStateException when called from any thread other than the one
     * threadChecker is bound to.
     */
    fun checkMainThread() {
        if (!isMainThread) {
            throw IllegalThreadStateException()
        }
    }

    fun getAppContext(): Context = appContext

    val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(appContext)

    init {
        if (!RsAndroidNative.load(appContext)) {
            nativeUnavailable = true
        }
        // The creating thread becomes the main thread of the controller
        ThreadManager.attachThread(threadChecker, Thread.currentThread())
        ThreadManager.setMainController(threadChecker)
        log("ApplicationContextAccess.application set=${ApplicationContextAccess.isApplicationSet()}")
    }

    val isReady: Boolean
        get() = PlatformInfo.isReady()

    companion object {
        private var instance: RsSystemContext? = null
        var initialized = false
        @JvmField
        var nativeUnavailable: Boolean = false
        @JvmField
        var contextLabel: String? = null

        @JvmStatic
        val requireInstance: RsSystemContext
            get() {
                if (instance == null) {
                    throw RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()")
                }
                return checkNotNull(instance)
            }

        fun initialize(app: Application) {
            if (instance != null) {
                AppLog.log("RsSystemContext() called for the second time")
                return
            }
            instance = RsSystemContext(app)
            // Prefs are set up only on the first call, after the instance exists.
            Prefs.init(app)
        }
    }
}
