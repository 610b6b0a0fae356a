/*
 * A script that holds its place in the queue: an endless one keeps running until it is asked to
 * move on (requestNext), the scene holding it winds up (finishScene, requestExit) or it is
 * cancelled; otherwise it ends as soon as it runs dry.
 */
package common

import app.script.Script
import village.human.SceneBase

class RepeatScript : Script() {
    private var endless = false

    fun setEndless(value: Boolean) {
        endless = value
    }

    override fun think() {
        if (!endless || isNextRequested() || (parent as? SceneBase)?.isFinishRequested == true) finish()
    }
}
