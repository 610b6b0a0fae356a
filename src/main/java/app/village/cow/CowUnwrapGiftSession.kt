/*
 * A non-cancelable cow session that removes and disposes its gift as soon as it starts, then plays
 * the open animation. It next runs a final skate move in parallel and a 15000 ms delay before
 * proceeding. GiftUnwrapState moves the cow next to gifts with placement 3 and supplies the
 * factory that creates this session.
 */
package app.village.cow

import app.pig.getVillage
import app.village.gift.Gift
import app.village.skate.SkateMoveCommand
import arena.command.SingleAnimationCommand

class CowUnwrapGiftSession(private val gift: Gift) : CowBase("cow_unwrap_gift") {

    init {
        setCancelable(false)
    }

    override fun onStart() {
        getVillage().gifts.remove(gift)
        gift.dispose()
        addCommand(SingleAnimationCommand("gift/open_gift"))
        finishUnwrap()
    }

    override fun onFinish() {
    }

    private fun finishUnwrap() {
        val moveCommand = SkateMoveCommand()
        moveCommand.setFinal(true)
        addParallel(moveCommand)
        addDelay(15000L)
        proceed()
    }

    override fun hideCow(): Boolean {
        // Hides the actor and reports that the cow was hidden.
        actor.setVisible(false)
        return true
    }

    companion object

    class GiftUnwrapState(
        private val cow: Cow,
        gift: Gift
    ) : Gift.Unwrapper(gift) {

        init {
            if (gift.placement() == 3) {
                // Moves the cow 959.5 projected units against the gift's direction sign. With
                // scale 0.5 and sign 1, X drops by 479.75.
                setTargetX(targetX() - 959.5f * gift.getDirectionSign() * cow.getProjectedScale())
            }
            setScriptFactory { CowUnwrapGiftSession(gift) }
        }
    }
}
