/*
 * Balloons rising over the art container parentName from the ground line groundY (view pixels).
 */
package balloon

import landscape.LandscapePart

class BalloonsPart(name: String, val parentName: String) : LandscapePart(name) {
    private var groundY = 0f

    fun setGroundY(value: Float) {
        groundY = value
    }
}
