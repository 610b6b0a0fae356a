/*
 * Flies a satellite across the sky. The activity lazily builds the satellite actor and waits for
 * it to load. It then runs a scene on the satellite and waits for that scene to end. The scene
 * spawns the satellite on the sky's satellite layer and sets its world Z to maxDistance. It sets Y
 * through the projector for the minDistance height and X at the offscreen edge on the facing side.
 * It then flies across with a slight random tilt and exits. When the activity finishes it disposes
 * the satellite; because that goes through the lazy value, it builds one if none existed.
 */
package app.pig

import arena.command.Fly3dCommand
import arena.script.ArenaActor
import command.WaitScriptCommand
import command.WaitTaskCommand
import creature.IdleActivity
import geom.Vector3
import sound.SoundNames
import command.ExitCommand
import geom.AngleUtil as Angles
import geom.Direction
import spatial.Distance
import kotlin.math.sin

class PigSputnikScript : IdleActivity("pig_sputnik") {
    /**
     * Built on the first getSputnik call and reused afterwards.
     */
    private val sputnik: Lazy<SatelliteActor> = lazy { this.createSputnik() }

    override fun doFinish() {
        this.getSputnik().dispose()
    }

    fun getSputnik(): SatelliteActor = sputnik.value

    private fun createSputnik(): SatelliteActor = SatelliteActor(getVillage())

    private fun startScript(script: PigSputnikScript.SputnikScene, actor: ArenaActor) {
        this.getSputnik().runScript(script)
    }

    override fun doStart() {
        val script = SputnikScene()
        this.add(WaitTaskCommand(this.getSputnik().whenLoaded { startScript(script, it) }))
        this.add(WaitScriptCommand(script))
        complete()
    }

    inner class SputnikScene : IdleActivity("sputnik") {
        override fun doStart() {
            getSputnik().spawn()
            getSputnik().setDirection(Direction.random())
            arena.container.addChild(getSputnik())
            val projector = arenaActor.requireProjector()
            getSputnik().setWorldZ(maxDistance.toFloat())
            val height = minDistance.toFloat()
            arenaActor.setWorldY(projector.findWorldY(height, arenaActor.getWorldZ()))
            arenaActor.setWorldX(arenaActor.getOffscreenX(Direction.toSide(arenaActor.getDirection())))
            val flight = SputnikWaitAction()
            val sign = Direction.toSign(arenaActor.getDirection())
            // Small random tilt of the flight path, in degrees
            val tilt = sin(Angles.toRadians(SoundNames.randomFloat(-2.0f, 2.0f)).toDouble()).toFloat()
            flight.direction = (Vector3(sign, tilt, 0.0f).normalized())
            this.add(flight)
            this.add(ExitCommand())
        }

        private inner class SputnikWaitAction : Fly3dCommand(0.2f) {
            override val defaultAnimationName: String get() = SatelliteActor.loopNames.random()
        }
    }

    companion object {
        val minDistance: Distance = Distance(1150.0f)
        val maxDistance: Distance = Distance(8000.0f)
    }
}
