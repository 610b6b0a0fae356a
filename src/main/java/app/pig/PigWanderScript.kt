/*
 * Chooses on each loop what the pig does next. If there is no precipitation, it is not winter, the
 * main spot is free, the pig is not spawn-locked and graze or home time is active, it hands the
 * pig to the move controller. Otherwise it rolls in turn for a football outing, a puddle visit, a
 * coffee walk-through or a rocket launch. If none of those happens, it schedules the next loop.
 */
package app.pig

import app.village.cow.CowMoveController
import app.actor.ActionWrap
import app.pig.FootballWatchScript.FootballWalkerAction
import app.pose.ActorPose
import creature.IdleActivity
import rs.core.MpLogger
import rs.core.logInfo
import spot.Spot
import time.ClockUtils
import kotlin.random.Random

class PigWanderScript : IdleActivity("pig_wander") {
    init {
        this.setCancelable(false)
    }

    override fun onIdle() {
        val now = ClockUtils.now()
        val spotKind = Spot.SpotKind.ROAD
        val homeLevel = 2
        // At home time the controller gets level 2, otherwise level 1, always with the road spot
        // kind.
        if (!this.getEnvironment().weather.precipitation.isActive() && this.getSeasonId() != "winter" && this.getSpots().getMainSpot().getOccupant() == null && !this.getPig().isSpawnLocked() && (this.getMoveController().isGrazeTime() || this.getMoveController().isHomeTime())) {
            val moveController = this.getMoveController()
            val homeController = this.getMoveController()
            val level = if (!homeController.isHomeTime()) 1 else homeLevel
            moveController.startLevel(false, level, spotKind)
        } else {
            // Football chance is 0.1 with debug enabled or with MpLogger.rd in mode 4, and 0.01
            // otherwise.
            val footballChance: Float = if (!util.Clock.isDebug) {
               if (MpLogger.rd && this.gameContext.context.mode == 4) 0.099999994F else 0.01F
            } else {
               0.099999994F
            }

            // Every branch draws a fresh number, so later chances only apply after earlier rolls
            // fail; a coffee walk needs daytime plus missed football and puddle rolls.
            val random = Random
            if (random.nextFloat() < footballChance && !this.getEnvironment().weather.precipitation.isActive() && this.getSeasonId() != "winter") {
                logInfo("pig before go to football")
                val target = FootballWalkerAction(this.getPig())
                if (!this.getPig().isSpawnLocked()) {
                    this.getPig().spawn()
                }

                this.getPig().spotKind = target.getSpotKind()
                this.getPig().setDirection(target.getDirection())
                this.getPig().enterFromEdge()
                this.getPig().pose = ActorPose.STAND
                this.getPig().gaitName = "slow"
                this.runNext(ActionWrap(target))
            } else if (this.getSpots().getMainSpot().getOccupant() == null && random.nextFloat() < 0.01F) {
                this.getPig().spawn()
                val puddleScript = PuddleScript()
                puddleScript.actor = this.getPig()
                this.getPig().spotKind = puddleScript.createTarget().getSpotKind()
                this.getPig().enterFromEdge()
                this.getPig().pose = ActorPose.STAND
                this.getPig().gaitName = "fun"
                this.getPig().startScript(puddleScript)
            } else if (random.nextFloat() < 0.03F && this.getEnvironment().isDaytime()) {
                this.runNext(CoffeeWalkThroughScript())
            } else if (!(random.nextFloat() < 0.005F) && !this.gameContext.context.getModel().moment.isDayOfWeek(6) || now - this.getPig().lastTime <= 3600000L) {
                val delay = if (!MpLogger.rd || this.gameContext.context.mode != 4) 60000L else 1000L
                this.addDelay(delay)
            } else {
                this.runNext(RocketLaunchScript())
            }
        }
    }

    fun getMoveController(): CowMoveController = this.getVillage().coopField

    fun getPig(): PigActor = this.arenaActor as PigActor
}
