/*
 * Fish actor sharing the cat's asset folder, atlas and scale, but with its own skeleton and run as
 * its default animation; each Cat owns one.
 */
package cat.script

import arena.script.Arena
import arena.script.ArenaActor

class FishActor(arena: Arena) : ArenaActor(arena) {

    init {
        setName("fish")
        setAssetDir("cat")
        setAtlasName("cat")
        setSkeletonNames(arrayOf("fish.skel"))

        setDefaultAnimation("run")

        setScale(0.32812497f)
    }

    companion object {

    }
}
