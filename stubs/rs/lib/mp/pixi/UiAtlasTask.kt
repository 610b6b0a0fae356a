/*
 * Stand-in for the engine's UI atlas load: a group of atlas loads whose first atlas is the UI
 * atlas, handed out as resultAtlas once the group has finished.
 */
package rs.lib.mp.pixi

import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

class UiAtlasTask(private val uiAtlasTask: AtlasLoadTask) : CompositeTask() {
    var resultAtlas: TextureAtlas? = null
        private set

    init {
        add(uiAtlasTask)
    }

    override fun doFinish(event: TaskEvent) {
        if (uiAtlasTask.isSuccess) resultAtlas = uiAtlasTask.atlas()
    }
}
