/*
 * The bone the UFO beams down to the dog: an arena actor with the ufo bone skeleton, owned by
 * the dog and disposed with it.
 */
package app.dog.scene

import arena.script.Arena
import arena.script.ArenaActor

class UfoBoneProp(arena: Arena) : ArenaActor(arena) {
    init {
        setName("ufo_bone")
        setSkel(arrayOf("ufo_bone.skel"))
    }
}
