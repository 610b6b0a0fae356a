/*
 * The cat's side of an interaction the player asks for: the cat asks the humans on the arena's
 * event bus ("interaction_request", with this script as its sender); a human's scene that takes it
 * on answers "interaction_response" with 1, and the common scene this script then starts drives it.
 */
package cat.script

import arena.script.EventBus

open class PlayerInteraction(name: String = "player_interaction") : CatScript(name) {
    override fun onStart() {
        super.onStart()
        eventBus.post(EventBus.Event("interaction_request", this))
    }

    /** Plays [name] once on track 0. */
    fun playOnce(name: String) {
        addPlay(name)
    }
}
