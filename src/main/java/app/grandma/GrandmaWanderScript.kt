/*
 * Picks the grandma's next activity when the wander script asks for one, trying fixed priorities
 * in order: a ready gift, cow milking, the tree task, the milk bowl, seasonal scripts, knitting,
 * then a random idle script or rest. Each later branch runs only when every earlier one falls
 * through, so its real chance is lower than its own threshold. doNext walks or waits depending on
 * whether she is busy, and activity requests are rejected while she is locked.
 */
package app.grandma

import arena.script.ActivityResult as ActivityResponse
import arena.script.ScriptTarget as Task
import command.Command
import objects.LandscapeObject
import rs.core.logInfo
import app.script.Script
import app.actor.ActionWrap as TaskCommand
import scripts.ColdWeatherScript
import scripts.HotWeatherScript
import grandpa.GrandmaKnittingScript as KnittingScript
import scripts.WanderScript
import tasks.MilkingTask
import tasks.TreeTask
import time.TimeUtil
import kotlin.random.Random

class GrandmaWanderScript : WanderScript("grandma_wander") {

    private val cowService get() = village().cow
    private val grandma get() = arenaActor as GrandmaActor
    private val scriptRunner get() = village().scriptRunner()


    private fun createGiftTask(): Task? {
        val gift = village().gifts.findFor(arenaActor.name) ?: return null
        return GrandmaUnwrapGiftScript.GiftUnwrapAction(grandma, gift)
    }

    private fun chooseNextActivity() {
        if (grandma.state().isBlocked()) {
            rest()
            return
        }
        owner().resetIdle()
        val unwrapGift = createGiftTask()
        if (unwrapGift != null && unwrapGift.isAvailable()) {
            startCommand(TaskCommand(unwrapGift))
            return
        }
        val tree = village().tree()
        val currentTime = TimeUtil.now()
        val milkBowl = village().touchController
        val cowMilkingTime =
            TimeUtil.now() - grandma.landscapeInfo.getTimestamp("cow_milking_timestamp")
        // Milking needs more than 12 hours since the stored milking timestamp, the cow in the yard
        // zone, and the cow not occupied.
        if (cowMilkingTime > 43200000/*12hours*/ && cowService.location() == village().yard().zone().id()
            && !cowService.isOccupied()) {
            val milkingTask = MilkingTask(grandma, cowService)
            milkingTask.prepare()
            grandma.setTask(milkingTask)
            grandma.activity = milkingTask.id()
            // Task and activity are set before reserving; if the cow cannot be reserved, the
            // activity is cleared and selection continues.
            if (cowService.tryReserve(milkingTask.id())) {
                switchTo(milkingTask.Step())
                return
            }
            grandma.clearActivity()
        }
        if (tree.kind() == LandscapeObject.Kind.TREE && Random.nextFloat() < .1f) {
            val treeTask = TreeTask(grandma, tree)
            grandma.setTask(treeTask)
            // Booking the tree commits the tree task, and the onEnd hook clears the activity and
            // task when the command ends.
            if (tree.tryBook(treeTask.id())) {
                grandma.activity = treeTask.id()
                val command = TaskCommand(treeTask.Step())
                command.finishedEvent.add {
                    grandma.clearActivity()
                    grandma.setTask(null)
                }
                queueScript(command)
                return
            }
            grandma.setTask(null)
        }


        val hasOpenBowl = milkBowl.isBowlOnStage()
        if (!hasOpenBowl && Random.nextFloat() < .2f) {
            // The takeout timestamp stored here drives the 15-minute take-in rule below.
            grandma.landscapeInfo.setGmtTimestamp("milk_bowl_takeout_timestamp")
            startScript(MilkBowlServeScript("take_out"))
            return
        }
        // A bowl that has been out for over 900000 ms (15 min), or is unreachable, is taken in
        // unless it is in use.
        if (hasOpenBowl && !milkBowl.isEnabled() && (currentTime - grandma.landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") > 900000/*15min*/ || !milkBowl.isReachable())) {
            grandma.landscapeInfo.resetTimestamp("milk_bowl_takeout_timestamp")
            startScript(MilkBowlServeScript("take_in"))
            return
        }
        if (season() == "winter") {
            // Cold weather raises the winter script chance from 0.1 to 0.5.
            val chanceOfSkating = if (scriptRunner.currentScript is ColdWeatherScript) 0.5f else .1f
            if (Random.nextFloat() < chanceOfSkating) {
                startCommand(IceSkatingScript())
                return
            }
        }
        if (season() == "summer" && !weather().isRaining()) {
            if (!sun().isDown()) {
                if (Random.nextFloat() < .1f) {
                    startCommand(GardenWateringScript())
                    return
                }
                // Swimming is reached only after the 10% summer roll fails, so under hot weather
                // its chance is 0.9 × 0.5 = 0.45.
                val chanceOfSwimming = if (scriptRunner.currentScript is HotWeatherScript) 0.5f else .1f
                if (Random.nextFloat() < chanceOfSwimming) {
                    startCommand(GrandmaSwimmingScript())
                    return
                }
            }
        }
        if (Random.nextFloat() < .1f) {
            val task = TaskCommand(KnittingScript.KnittingScriptFactory())
            task.activityId = "activity_knit"
            queueScript(task)
            return
        }


        val script = pickRandomScript()
        if (script == null) {
            rest()
            return
        }
        logInfo("Grandma next script randomised id=" + script.id)
        // The random script gets the wander script's owner; it takes its config as it starts.
        script.actor = owner()
        startScript(script)
    }

    override fun doNext() {
        if (grandma.isBusy()) {
            walkAround()
        } else {
            waitAround()
        }
    }

    override fun chooseNext() {

        chooseNextActivity()
    }


    override fun createRandomScripts(): Array<Script> {
        return arrayOf(
            GrandmaIdleScript(),
            GrandmaStrollScript(), GrandmaBenchScript(), GrandmaLookAroundScript())
    }

    override fun onActivityRequest(activityId: String): ActivityResponse {
        if (grandma.isLocked.value) {
            return ActivityResponse.REJECT
        }
        // Mermaid requests cancel child commands before the mermaid script starts; other ids go to
        // WanderScript.
        if (activityId == "activity_mermaid") {
            stopSubScripts()
            grandma.activity = activityId
            startCommand(MermaidReactionScript())
            return ActivityResponse.ACCEPT
        }
        return super.onActivityRequest(activityId)
    }

    companion object
}
