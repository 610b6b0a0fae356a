/*
 * The horse of the village: it stands in its pasture by the fence; its hoof knocks are sounds other
 * scenes borrow.
 */
package app.horse

import app.level.VillageActor
import app.util.AnimationNames
import arena.script.Arena

class HorseActor(arena: Arena) : VillageActor(arena, "horse", 820f, 700f) {
    companion object {
        val knockSounds = AnimationNames.numbered("village/horse_knock_", 3, 1)
    }
}
