/*
 * A scene that a UFO plays with an actor it takes: the lift clip, then the fade clip, on the
 * actor's base track, with timed sound tracks (children) beside them; startScene adds the tracks.
 * The scene ends once both clips have played.
 */
package app.scene

import app.track.WildCatTrack
import arena.command.SingleAnimationCommand
import arena.script.ScriptArenaActor

open class CatScript(id: String) : ScriptArenaActor(id) {
    private var liftAnimation: String? = null
    private var fadeAnimation: String? = null
    private val children = ArrayList<WildCatTrack>()

    fun setLiftAnimation(name: String) {
        liftAnimation = name
    }

    fun setFadeAnimation(name: String) {
        fadeAnimation = name
    }

    fun addChild(track: WildCatTrack) {
        children.add(track)
    }

    protected open fun startScene() {}

    override fun onStart() {
        super.onStart()
        children.clear()
        startScene()
        children.forEach { it.start(gameContext) }
        liftAnimation?.let { addCommand(SingleAnimationCommand(it)) }
        fadeAnimation?.let { addCommand(SingleAnimationCommand(it)) }
    }

    override fun onFinish() {
        super.onFinish()
        children.forEach { it.stop() }
    }
}
