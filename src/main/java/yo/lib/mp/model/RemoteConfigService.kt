/*
 * Makes the remote config's tasks: loading the shipped defaults on a worker thread.
 */
package yo.lib.mp.model

import p5.DefaultsXmlLocator
import rs.core.log
import rs.core.task.BackgroundTask
import rs.core.task.WorkerTask

class RemoteConfigService(private val config: RemoteConfig) {
    private var debug = false

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun createLoadTask(locator: DefaultsXmlLocator): BackgroundTask = object : WorkerTask() {
        override fun doRun() {
            val defaults = locator.readDefaults()
            if (debug) log("remote config defaults: $defaults")
            config.setDefaults(defaults)
        }
    }
}
