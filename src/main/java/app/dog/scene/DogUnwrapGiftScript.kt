/*
 * Plays the dog opening a meat gift and running off with the meat. onEnter frees the gift, queues
 * the open animation with its sound events and waits on the track-effects task. After that,
 * runMeatEating attaches the meat actor to the dog's mouth slot and queues a run. onExit detaches
 * and resets what that setup added.
 */
package app.dog.scene

import arena.command.SingleAnimationCommand
import command.WaitTaskCommand
import app.level.VillageArena
import app.village.gift.Gift
import location.LocationInfo
import app.action.SetGaitAction as RunCommand

class DogUnwrapGiftScript(private val gift: Gift) : SceneScript("dog_unwrap_gift") {
    init {
        setNeedsInit(false)
    }

    class UnwrapGiftAction(private val dog: DogActor, gift: Gift) : Gift.Unwrapper(gift) {
        init {
            if (gift.placement() == 1) {
                // At stage 1 the action's x is moved 786 units, scaled by projection, against the
                // gift's direction sign.
                setTargetX(targetX() + gift.directionSign * -786f * dog.getProjectedScale())
            }
            setScriptFactory { createUnwrapScript(gift) }
        }

        companion object {
            private fun createUnwrapScript(gift: Gift): DogUnwrapGiftScript {
                return DogUnwrapGiftScript(gift)
            }
        }
    }

    companion object {
        private fun playEventSound(script: DogUnwrapGiftScript, event: String) {
            // Only the "snd" event plays a sound, picked at random from the open sounds.
            if (event == "snd") {
                script.arena.landscape.playSound(DogActor.digAnimations.random())
            }
        }

        private fun runMeatEating(script: DogUnwrapGiftScript, callback: app.script.Script) {
            val meatActor = script.dog.trackEffects
            val spineObject = meatActor.spineObject
            spineObject.playing = true
            meatActor.isVisible = false
            meatActor.playAnimation("run", true)
            script.arena.container.addChild(meatActor)
            val dogSkeleton = script.dog.spineObject
            dogSkeleton.attachActorToSlot("mouth", "mouth", 0f, meatActor.scale / script.dog.scale, -45f, 0f, 0f, 0f, 0f, 0f, true, meatActor)
            script.dog.playTrack(1, "meat_track")
            // Queues the location from index 2, the run, a second enabled location and then a
            // 15000 ms delay, before proceed() resumes the script.
            script.addScript(LocationInfo.forIndex(2))
            script.addCommand(RunCommand("run"))
            val prop = LocationInfo()
            prop.setEnabled(true)
            script.addScript(prop)
            script.addDelay(15000L)
            script.proceed()
        }
    }

    override fun onEnter() {
        val ld = this.gift
        // The gift is released from the loader and disposed before anything plays, so nothing
        // later in this script touches it.
        (arena as VillageArena).gifts.remove(ld)
        ld.dispose()
        val openGiftCmd = SingleAnimationCommand("gift/open_meat")
        openGiftCmd.onEvent = { event -> playEventSound(this, event) }
        addCommand(openGiftCmd)
        playOpenAnimation()
    }

    override fun onExit() {
        dog.spineObject.removeSkeletonFromSlot("mouth")
        dog.trackEffects.removeFromParent()
        dog.clearTrack(1)
    }

    override fun onLeave(): Boolean {
        actor.isVisible = false
        return true
    }

    private fun playOpenAnimation() {
        addCommand(WaitTaskCommand(dog.trackEffects.createTask()))
        addCallback { script -> runMeatEating(this, script) }
    }
}
