/*
 * Loads one landscape for a landscape context: the opener registered for its id builds the
 * content (the village under the default id); any other id opens as the landscape scene. A
 * landscape's info joins LandscapeInfoCollection; every landscape it opens gets a manifest (the
 * plain one unless it has one, the village's opener gives its own). The result is read from landscape.
 */
package o9

import rs.core.RsError
import rs.core.task.BackgroundTask
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

class LandscapeLoadTask(val context: LandscapeContext, val landscapeId: String) : BackgroundTask() {
    lateinit var landscape: LandscapeView2
        private set

    override fun doStart() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId).also { LandscapeInfoCollection.put(it) }
        // A landscape opened here has no manifest file read for it: its manifest is the plain one.
        if (!info.hasManifest) info.setManifest(LandscapeManifest())
        landscape = LandscapeView2(info)
        try {
            (LandscapeLoaderFactory.openers[landscapeId] ?: LandscapeLoaderFactory.defaultOpener).invoke(context, landscape)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            errorFinish(RsError("loadError", e.toString()))
            return
        }
        landscape.init()
        done()
    }
}
