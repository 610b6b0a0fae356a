/*
 * The farm landscape: its art (the yard with the windsock, a plain placeholder until art is
 * loaded), the chimney smoke at 400 metres and the windsock (Weldero) that swings with the
 * context's wind while the landscape plays; its sound is the farm ambience (base loop, wind, rain,
 * creak, shore, farm animals), on while the landscape plays and released when it is disposed.
 */
package landscape.audio

import app.weldero.Weldero
import host.Host
import landscape.LandscapeView
import landscape.LandscapeView2
import parts.LayerList
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

class FarmLandscape : LandscapeView2("farm") {
    val layers = LayerList()
    lateinit var soundManager: LandscapeSoundManager
        private set
    lateinit var windsock: Weldero
        private set
    private val windListener = EventListener<Event> {
        val delta = it.data as LandscapeContextDelta
        if (delta.all || delta.weather != null) windsock.setWindSpeed(context.getWindSpeed())
    }

    override fun doInit() {
        val view = LandscapeView(this)
        setMainView(view)
        layers.attach(this, 0)
        view.rootPart.add(layers)
        val yard = Container()
        yard.setName("yard_mc")
        layers.getContainer().addChild(yard)
        val sock = Container()
        sock.setName("sock_mc")
        yard.addChild(sock)

        layers.add(FireSmokeEffect(400f))

        val atlas = Host.getInstance().getAssets().getTextures().atlas as SpriteTree
        windsock = Weldero(yard, MovieClip(atlas.getTexture("sock")))
        windsock.setSwayEnabled(isPlay)
        windsock.setWindSpeed(context.getWindSpeed())
        context.onChange.add(windListener)

        soundManager = LandscapeSoundManager(context, context.windModel)
        soundManager.setSoundEnabled(isPlay)
        soundManager.start()
    }

    override fun onPlayChanged(value: Boolean) {
        windsock.setSwayEnabled(value)
        soundManager.setSoundEnabled(value)
    }

    override fun doDispose() {
        context.onChange.remove(windListener)
        windsock.dispose()
        soundManager.dispose()
    }
}
