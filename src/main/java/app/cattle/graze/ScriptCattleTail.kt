/*
 * The tail script of a grazing animal: while it runs it keeps playing one of its skins (tail or
 * fly tracks) after another on track 2, beside whatever the animal does.
 */
package app.cattle.graze

import arena.command.SingleAnimationCommand
import creature.IdleActivity
import sound.SoundNames

open class ScriptCattleTail : IdleActivity("cattle_tail") {
    private var skins: Array<String> = emptyArray()

    init {
        isExclusive = false
    }

    fun getCattle(): Cattle = arenaActor as Cattle

    fun getSkins(): Array<String> = skins

    fun setSkins(value: Array<String>) {
        skins = value
    }

    override fun onIdle() {
        if (skins.isEmpty()) return
        runSubScript(SingleAnimationCommand(2, SoundNames.pick(skins)))
    }
}
