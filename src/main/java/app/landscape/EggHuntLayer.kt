/*
 * When loaded, places egg 2 from the egg-hunt model inside the frontLand_mc/ground_mc container.
 * The egg is scaled to 0.65 of the vector scale and set at 200 metres. Adding it at index 0 draws
 * it beneath the ground container's other children.
 */
package app.landscape

import eggs.EggSprite

import landscape.LandscapePart

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class EggHuntLayer : LandscapePart() {
    override fun doAttach() {
        val model = getLandscapeContext().getEggHuntModel()
        val scale = getVectorScale()
        val stage = getContainer()
        // The cast throws if the path finds no child or finds a child that is not a container.
        val groundContainer = DisplayUtil.findChild(stage, "frontLand_mc/ground_mc") as DisplayObjectContainer
        val egg = model.getEgg(2)
        val eggSprite = EggSprite(egg, requireView())
        eggSprite.place(groundContainer, 663.7f, 451.34998f)
        eggSprite.scale = scale * 0.65f
        eggSprite.setRotation(0f)
        eggSprite.setDistanceMeters(200f)
        groundContainer.addChildAt(eggSprite, 0)
    }

    override fun doDetach() {
    }
}
