/*
 * When the part is attached, egg 4 of the egg hunt model is placed inside the
 * "rightWaterStones_mc" container at a fixed spot, scaled to 95% of the landscape scale.
 */
package app.landscape.water

import eggs.EggSprite
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

internal class EggHuntStones : LandscapePart() {

    override fun doAttach() {
        val model = getLandscapeContext().getEggHuntModel()
        val scale = getScale()
        // The cast throws if the child is missing or is not a container.
        val n = (getContainer().getChildByName("rightWaterStones_mc") as DisplayObjectContainer)
        val x = 482f
        val eggSprite = EggSprite(model.getEgg(4), getView())
        eggSprite.place(n, x, 865.95f)
        eggSprite.setScale(0.95f * scale)
        eggSprite.setDistanceMeters(200f)
        n.addChild(eggSprite)
    }

    override fun doDetach() {
    }
}
