/*
 * Makes the grandma walk to a gift and remove it from the village once the walk command finishes.
 * She then plays the phone-opening animation, whose spine events trigger sounds and whose track
 * completion notifies the landscape. GiftUnwrapAction is the pickup task that builds this script.
 */
package app.grandma

import anim.ScriptCommandBase
import anim.SpineAnimationCommand
import app.util.AnimationNames as NameSequence
import behavior.playSoundDelayed
import command.Command
import geom.Vector2
import app.village.gift.Gift as GiftItem
import app.action.MoveToAction as WalkToCommand
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random

class GrandmaUnwrapGiftScript(private val gift: GiftItem) : ScriptOptions("grandma_unwrap_gift") {
    class GiftUnwrapAction(
        private val grandma: GrandmaActor,
        gift: GiftItem
    ) : GiftItem.Unwrapper(gift) {
        init {
            // For placement 4, the target x moves by -25.3 times scale times the direction sign,
            // then by another -100 times the sign.
            if (gift.placement() == 4) {
                setTargetX(targetX() + gift.directionSign * -25.3f * grandma.scale)
                setTargetX(targetX() - gift.directionSign * 100)
            }
            this.setScriptFactory {
                GrandmaUnwrapGiftScript(gift)
            }
        }
    }


    private fun collectGift(e: Command) {
        village().gifts.remove(gift)
        gift.dispose()
    }

    private fun playGiftSound(sound: String?) {
        when (sound) {
            "hello" -> soundPlayer().playSound(
                if (context().culture.isDefault())
                    "village/grandma_hello_mi_1" else
                    "village/grandma_kisonka"
            )

            "meow" -> soundPlayer().playSound("village/meow_mi_1")
            "tap" -> {
                soundPlayer().playSound("village/feature_phone_tap")
                // The long tone follows the tap after 500 ms.
                soundPlayer().playSoundDelayed(500L, "village/phone_long_tone")
            }

            "clap" -> soundPlayer().playSound(clapSounds.random(Random))
        }
    }

    private fun finishOpening(track: SpineTrackEntry) {
        context().onGiftOpened()
    }

    override fun hasOwnAnimation(baseAnim: String): Boolean {
        return false
    }

    override fun doStart() {
        // The walk target sits 25.3 scaled units against the gift's direction sign and 1 unit past
        // it in z; with scale 2 and sign 1, x becomes the gift's x minus 50.6.
        val f = -25.3f * grandma().scale
        startCommand(WalkToCommand(Vector2(gift.worldX + f * gift.directionSign, gift.worldZ + 1f)))
        onFinished {
            collectGift(it)
        }
        val giftAnimation: ScriptCommandBase = SpineAnimationCommand("gift/open_phone")
        giftAnimation.setOnTrackComplete {
            finishOpening(it)
        }
        giftAnimation.setOnSpineEvent {
            playGiftSound(it)
        }
        queueCommand(giftAnimation)
        waitMs(1000L)
        proceed()
    }

    companion object {
        private val clapSounds = NameSequence.numbered("village/soft_clap_", 5, 1)

    }
}
