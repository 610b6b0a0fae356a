/*
 * Makes the load task for a landscape id. openers maps a landscape id to the code that fills in
 * its content: the village opens under the default id, the pond and the farm under their native
 * ids; any other id opens as the landscape scene (defaultOpener).
 */
package o9

import app.landscape.LandscapeScene
import app.level.VillageLandscape
import app.landscape.water.PondLandscape
import landscape.audio.FarmLandscape
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.LandscapeManager

object LandscapeLoaderFactory {
    private val nativePrefix = LandscapeManager.DEFAULT_LANDSCAPE_ID.substringBeforeLast('.')

    val openers = linkedMapOf<String, (LandscapeContext, LandscapeView2) -> Unit>(
        LandscapeManager.DEFAULT_LANDSCAPE_ID to VillageLandscape::open,
        "$nativePrefix.pond" to { context, view -> open(PondLandscape(), context, view) },
        "$nativePrefix.farm" to { context, view -> open(FarmLandscape(), context, view) },
    )

    val defaultOpener: (LandscapeContext, LandscapeView2) -> Unit = { context, view -> open(LandscapeScene(), context, view) }

    fun create(context: LandscapeContext, landscapeId: String): LandscapeLoadTask = LandscapeLoadTask(context, landscapeId)

    /** Builds [landscape] in the window's context (its weather, wind, time and sound) and makes it the content. */
    fun open(landscape: landscape.LandscapeView2, context: LandscapeContext, view: LandscapeView2) {
        landscape.context = context
        context.renderer?.let { landscape.renderer = it }
        landscape.init()
        view.content = landscape
    }
}
