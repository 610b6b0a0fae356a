/*
 * Makes the load task for a landscape id. openers maps a landscape id to the code that fills in
 * its content: the village opens as VillageLandscape; any other id opens as a plain landscape.
 */
package o9

import app.level.VillageLandscape
import scene.LandscapeContext

object LandscapeLoaderFactory {
    val openers = hashMapOf<String, (LandscapeContext, LandscapeView2) -> Unit>("com.yowindow.village" to VillageLandscape::open)

    fun create(context: LandscapeContext, landscapeId: String): LandscapeLoadTask = LandscapeLoadTask(context, landscapeId)
}
