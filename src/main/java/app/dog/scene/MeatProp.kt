/*
 * The piece of meat the dog runs off with after opening a meat gift: an arena actor with the
 * meat skeleton, loaded by the task createTask gives (the gift script waits on it).
 */
package app.dog.scene

import arena.script.Arena
import arena.script.ArenaActor
import rs.core.task.BackgroundTask

class MeatProp(arena: Arena) : ArenaActor(arena) {
    init {
        setName("meat")
        setSkel(arrayOf("meat.skel"))
    }

    fun createTask(): BackgroundTask = createLoadTask()
}
