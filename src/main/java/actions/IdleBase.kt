/*
 * The actor idles for the given milliseconds of script time; while it idles, restoreDepth keeps
 * its depth in the scene up to date every frame.
 */
package actions

import arena.command.ScriptCommand

open class IdleBase(private val duration: Long) : ScriptCommand() {
    private var elapsed = 0f

    override val name: String
        get() = "idle($duration)"

    override fun update(delta: Float) {
        restoreDepth()
        elapsed += delta * 1000f
        if (elapsed >= duration || isNextRequested) finish()
    }

    open fun restoreDepth() {}
}
