/*
 * Scripts grandpa opening a gift. He walks to a point beside the gift, a callback removes the gift
 * from the village and disposes it, and then a jaw-opening animation plays whose named events
 * trigger sounds. The nested unwrapper moves its target X for stage-5 gifts and uses this script
 * as its factory. doStart only queues these steps in that order and then calls finish().
 */
package grandpa

import arena.command.PlayAnimationCommand
import arena.command.SingleAnimationCommand
import app.village.gift.Gift
import geom.Vector2
import rs.core.log
import sound.Sound
import walk.WalkCommand

class GrandpaUnwrapGift(private val gift: Gift) : GrandpaBase("grandpa_unwrap_gift") {

    companion object

    class GiftUnwrapper(private val grandpa: Grandpa, gift: Gift) : Gift.Unwrapper(gift) {
        init {
            if (gift.placement() == 5) {
                // For stage 5 the target X first moves by 27.1 times grandpa's scale against the
                // direction sign, then by 100 more. With sign 1, scale 1 and a target of 500, the
                // result is 500 - 27.1 - 100 = 372.9.
                setTargetX(targetX() + gift.directionSign * -27.1f * grandpa.scaleFactor())
                setTargetX(targetX() - gift.directionSign * 100f)
            }
            setScriptFactory { GrandpaUnwrapGift(gift) }
        }

    }


    lateinit var soundYess: Sound

    override fun doStart() {
        // The sound is prepared and stored before the animation whose "yes" event plays it is
        // queued.
        val sound = village().soundManager.get("village/yess")
        sound.prepare()
        this.soundYess = sound

        addScript(WalkCommand(Vector2(gift.worldX + gift.directionSign * -27.1f * grandpa.scaleFactor(), gift.worldZ + 1)))
        // This is queued after the walk, so the gift is removed only once grandpa has reached it.
        addCallback { village().gifts.remove(gift);  gift.dispose() }
        
        val openJaw: PlayAnimationCommand = SingleAnimationCommand("gift/open_jaw")
        openJaw.onEvent = {
            // Unknown event names fall through and play nothing.
            when(it) {
                "yes" -> { log("yess"); soundPlayer().playSound(soundYess) }
                "star" -> { soundPlayer().play("core/bike_bell_2") }
                "klats" -> { soundPlayer().play("village/jaw_click.ogg") }
            }
        }
        addCommand(openJaw)
        
        finish()
    }

    override fun canPlayWalkAnim(baseAnim: String): Boolean {
        return false
    }

}
