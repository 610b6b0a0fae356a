/*
 * A clip command with two hooks: onPrepare runs before the clip is asked for, onPlay once it
 * plays. loop(true) makes it loop until a step is queued after it. Mode.PEEK plays the clip on
 * top of the current one and holds its last frame; Mode.PLAY plays it as usual.
 */
package command

import arena.command.PlayAnimationCommand

open class AnimationCommand(name: String, val mode: Mode = Mode.PLAY) : PlayAnimationCommand(name) {
    enum class Mode { PLAY, PEEK }

    init {
        if (mode == Mode.PEEK) holdLast = true
    }

    fun loop(value: Boolean) {
        loop = value
        // Looped, it plays until its script has a step queued after it, then ends at a loop's end
        // (as a looping spine entry gives way to the one queued after it).
        stopCondition = if (value) ({ !arenaActor.processor.isQueueEmpty }) else null
    }

    open fun onPrepare() {}

    open fun onPlay() {}

    override fun start() {
        onPrepare()
        super.start()
        onPlay()
    }
}
