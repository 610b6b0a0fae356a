/*
 * Builds the landscape scene's main view and fills one layer list with its parts. These are
 * mountains, front and back land, scenery, tracks, birds, clouds, balloons and cloudy haze, plus
 * an egg-hunt layer when that hunt is enabled. A SoundController is created at the end of
 * initialisation. The scene forwards play-state changes to it and disposes it before its own
 * disposal.
 */
package app.landscape

import balloon.BalloonsPart

import clouds.CloudsPart

import cloudy.CloudyPart

import landscape.LandscapeView
import landscape.LandscapeView2

import math.Range

import parts.BirdsLayer
import parts.LayerList

import scenery.SceneryPart

import settings.ViewMode

import tracks.TracksPart

class LandscapeScene : LandscapeView2() {
    lateinit var tracks: TracksPart
    private lateinit var soundController: SoundController

    /**
     * Relies on doInit having already created soundController, or the lateinit access throws.
     */
    override fun onPlayChanged(value: Boolean) {
        soundController.setPlaying(value)
    }

    override fun doDispose() {
        // Disposes the sound controller before super.doDispose(), which stops its landscape
        // listener while the context still exists.
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        setViewMode(ViewMode.DEFAULT)
        val view = LandscapeView(this)
        view.setLandScale(1f)
        view.setLandDepth(200f)
        view.setParallaxFactor(1f)
        setMainView(view)

        val landLayers = LayerList()
        landLayers.attach(this, 2)
        view.rootPart.add(landLayers)

        // Parts are added in this order; only BackLandLayer and SceneryPart get an explicit
        // distance here.
        landLayers.add(MountainsLayer())
        landLayers.add(FrontLandLayer())


        val backLand = BackLandLayer()
        backLand.setDistance(300f)
        landLayers.add(backLand)


        val sceneryPart = SceneryPart()
        sceneryPart.setDistance(500f)
        landLayers.add(sceneryPart)


        tracks = TracksPart()
        landLayers.add(tracks)

        val birds = BirdsLayer(300f, "birds", "sea_mc")
        birds.species = "seagull"
        landLayers.add(birds)
        birds.setFlockSize(20f)

        val cloudsPart = CloudsPart()
        cloudsPart.yRange = Range(400f, 310f)
        cloudsPart.distanceRange = Range(1_000f, 2_500f)
        cloudsPart.speed = 1000f
        cloudsPart.density = 0.2f
        cloudsPart.color = 0xffffff
        landLayers.add(cloudsPart)

        val balloons = BalloonsPart("balloons", "backLand_mc")
        // The ground height is scaled into view pixels, so 415 at a pixel scale of 2 becomes 830.
        balloons.setGroundY(415 * view.getPixelScale())
        landLayers.add(balloons)

        val cloudy_mc = CloudyPart(200f)
        cloudy_mc.intensity = 0.1f
        cloudy_mc.originX = 677f
        cloudy_mc.originY = 503f
        cloudy_mc.spread = 0.75f
        landLayers.add(cloudy_mc)

        // The egg-hunt layer is added only when the model is enabled, and it is the last part in
        // the list.
        if (context.getEggHuntModel().isEnabled) {
            val eggHunt = EggHuntLayer()
            landLayers.add(eggHunt)
        }

        //Sound
        soundController = SoundController(context)
        // Applies the current play state before start() so that the first sound update already
        // uses it.
        soundController.setPlaying(isPlay)
        soundController.start()

    }

    companion object {
    }
}
