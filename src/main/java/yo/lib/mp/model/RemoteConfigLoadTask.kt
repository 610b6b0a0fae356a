/*
 * Loads remote config as a child task. When loading finishes, it marks the config loaded and, if a
 * download is needed, queues the download as a further successive child inside a TimeoutTask.
 */
package yo.lib.mp.model

import p5.DefaultsXmlLocator
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.BackgroundTask
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask

class RemoteConfigLoadTask(private val defaultsXmlLocator: DefaultsXmlLocator) : CompositeTask() {

    override fun doInit() {
        p("RemoteConfigLoadTask.doInit()")
        val service = YoModel.remoteConfig.service
        service.setDebug(MpLogger.rd)
        val load = service.createLoadTask(defaultsXmlLocator)
        load.setOnFinishCallbackFun {
            // This is set before any download starts, so code that waits on isLoaded goes on with
            // the loaded values while a download may still be running.
            YoModel.remoteConfig.isLoaded = true
            val remoteConfig = YoModel.remoteConfig
            if (remoteConfig.isDownloadRequired) {
                val task = remoteConfig.createDownloadTask()
                // The timeout is 0 when a config was downloaded before and 3000 ms otherwise; the
                // timeout log below is attached only in the 3000 ms case.
                val timeout = if (remoteConfig.wasDownloaded) 0L else 3000L //millis
                val t = TimeoutTask(timeout, task)
                if (timeout != 0L) {
                    t.onFinishCallback = object : BackgroundTask.OnFinishCallback {
                        override fun onFinish(event: TaskEvent) {
                            if (t.isTimedOut) {
                                severe("RemoteConfigDownloadTask timeout")
                            }
                        }
                    }
                }
                add(t, true, "successive")
            }
        }
        add(load, true, "successive")
    }

    override fun doFinish(e: TaskEvent) {
        p("RemoteConfigLoadTask.doFinish()")
    }

}
