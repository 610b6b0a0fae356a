/*
 * A landscape id as a value: parse takes a native id or a landscape URL, toUrl gives the URL the
 * landscape is published under.
 */
package landscape

import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

class LandscapeId private constructor(val id: String) {
    fun toUrl(): String =
        if (NativeLandscapeIds.isNative(id)) LandscapeServer.getLandscapeBaseUrl() + "/" + LandscapeServer.getShortId(id) else id

    companion object {
        fun parse(id: String): LandscapeId = LandscapeId(id.trim())
    }
}
