/*
 * The pond landscape: its art (the water with its reflection and the stones on the right bank,
 * plain placeholders until art is loaded), the stone row, the water reflection and, while the egg
 * hunt is on, the egg among the stones; its sound is the pond ambience, paused while the landscape
 * does not play and stopped when it is disposed.
 */
package app.landscape.water

import landscape.LandscapeView
import landscape.LandscapeView2
import parts.LayerList
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObjectContainer

class PondLandscape : LandscapeView2("pond") {
    val layers = LayerList()
    private lateinit var sound: PondSoundController2

    override fun doInit() {
        val view = LandscapeView(this)
        setMainView(view)
        layers.attach(this, 0)
        view.rootPart.add(layers)
        val art = layers.getContainer()
        val water = placeholder(art, "water_mc")
        placeholder(water, "waterPart_mc")
        placeholder(water, "reflection_mc")
        placeholder(art, "rightWaterStones_mc")

        layers.add(StoneRowLandscape())
        layers.add(WaterReflection())
        if (context.getEggHuntModel().isEnabled) layers.add(EggHuntStones())

        sound = PondSoundController2(context, context.windModel)
        sound.setPaused(!isPlay)
        sound.start()
    }

    private fun placeholder(parent: DisplayObjectContainer, name: String): Container =
        Container().also { it.setName(name); parent.addChild(it) }

    override fun onPlayChanged(value: Boolean) {
        sound.setPaused(!value)
    }

    override fun doDispose() {
        sound.stop()
    }
}
