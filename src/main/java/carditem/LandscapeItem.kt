/*
 * The landscape a card shows: its id, the URL it is published under (the comments' page) and
 * its info once known. Local files and content URLs have no comments page.
 */
package carditem

import landscape.LandscapeId
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeItem(val landscapeId: String, var info: LandscapeInfo?) {
    val contentUrl: String = LandscapeId.parse(landscapeId).toUrl()

    fun hasComments(): Boolean = !LandscapeInfo.isLocal(landscapeId) && !LandscapeInfo.isContentUrl(landscapeId)
}
