/*
 * Base task that registers a LandscapeInfo once a subclass has obtained a landscape id and stored
 * it in id; the info carries a manifest named landscapeName. Registration runs from a finish
 * listener installed in init. doStart refuses to run if that listener has been replaced, so
 * subclasses must keep it.
 */
package yo.lib.mp.model.landscape

import platform.Counts

import rs.core.log
import rs.core.task.BackgroundTask
import rs.core.task.BaseTask
import rs.core.task.TaskEvent

import app.AppInit

abstract class AcquireNewLandscapeIdTask : BaseTask(Counts.getTaskThread()) {
    var id: String? = null
    var landscapeName: String? = null

    private val finishCallback = object: BackgroundTask.EventListener {
        override fun onFinish(event: TaskEvent) {
            // If id is still null at finish, nothing is registered.
            if (this@AcquireNewLandscapeIdTask.id != null) {
                this@AcquireNewLandscapeIdTask.updateInfoCollection(this@AcquireNewLandscapeIdTask.id!!)
            }
        }
    }

    override fun doStart() {
        if (this.onFinishCallback != this.finishCallback) throw IllegalStateException("Do not override the finish callback")
        super.doStart()
    }

    protected fun updateInfoCollection(landscapeId: String) {
        log("added new landscape info for $landscapeId")
        AppInit.checkReady()
        val manifest = yo.lib.mp.model.landscape.LandscapeManifest()
        manifest.name = this.landscapeName
        val info = yo.lib.mp.model.landscape.LandscapeInfo(landscapeId)
        info.setManifest(manifest)
        yo.lib.mp.model.landscape.LandscapeInfoCollection.put(info)
    }

    /**
     * finishCallback is already initialized here, because property initializers and init blocks
     * run in declaration order.
     */
    init {
        this.onFinishCallback = this.finishCallback
    }
}
