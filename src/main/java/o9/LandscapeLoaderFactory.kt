/*
 * Makes the load task for a landscape id. openers maps a landscape id to the code that fills in
 * its content; the village registers here (issue 9), until then every id opens as a plain
 * landscape.
 */
package o9

import yo.lib.mp.gl.landscape.context.LandscapeContext

object LandscapeLoaderFactory {
    val openers = HashMap<String, (LandscapeContext, LandscapeView2) -> Unit>()

    fun create(context: LandscapeContext, landscapeId: String): LandscapeLoadTask = LandscapeLoadTask(context, landscapeId)
}
