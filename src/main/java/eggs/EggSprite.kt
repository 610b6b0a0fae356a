/*
 * An egg of the egg hunt shown in a landscape's art: placed at a point of a container, at a
 * distance in metres; hidden once the egg has been found.
 */
package eggs

import landscape.LandscapeView
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.SubTexture
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

class EggSprite(val egg: EggHuntModel.Egg, val view: LandscapeView) : Sprite(SubTexture(0f, 0f)) {
    private var distanceMeters = 0f

    init {
        setName("egg${egg.id}")
        setVisible(!egg.isFound)
    }

    /** Puts the egg at (x, y) in the coordinates of container c. */
    fun place(c: DisplayObjectContainer, x: Float, y: Float) {
        setX(x)
        setY(y)
    }

    fun setDistanceMeters(value: Float) {
        distanceMeters = value
    }
}
