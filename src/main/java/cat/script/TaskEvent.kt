/*
 * Small goals the cat's scripts hand to ActionWrap: FaceDirection turns the actor to a direction.
 */
package cat.script

import app.script.Script
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget

object TaskEvent {
    class FaceDirection(private val direction: Int) : ScriptTarget() {
        override fun createScript(): Script = object : ScriptArenaActor("faceDirection") {
            override fun onStart() {
                arenaActor.direction = direction
                finish()
            }
        }
    }
}
