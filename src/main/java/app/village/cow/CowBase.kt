/*
 * Base for cow activities: getCow casts the actor to Cow; hideCow takes the cow out of sight where
 * a session does that.
 */
package app.village.cow

import app.cattle.graze.CattleActivity

abstract class CowBase(id: String) : CattleActivity(id) {
    fun getCow(): Cow = getCreature() as Cow

    /** Called on every tick of the session. */
    protected open fun onUpdate() {}

    override fun onTick(delta: Long) {
        super.onTick(delta)
        onUpdate()
    }

    /** Takes the cow out of sight for the session; says whether it did. */
    open fun hideCow(): Boolean = false

    companion object {
    }
}
