/*
 * A grandma script that a scene or a target gives her (GrandmaBehavior and GrandmaAction are the
 * same thing): whenever its queue runs dry it is asked for more (onIdle, with onUpdate as the
 * same hook under another name); a pass that queues nothing leaves her waiting in it (asked again
 * on the next tick) until it proceeds, is taken over or cancelled, and onStop runs once it has ended. It queues clips
 * (queueAnimation, playSequence, play) and commands (add). canInterrupt tells whether her walk
 * may replace the base clip she is playing; isBaseAnimation, allowsBaseOverride, acceptsBaseAnim
 * and ScriptOptions' canPlayWalkAnim are the same hook under other names. runInteraction hands
 * her to a scene played with another actor.
 */
package app.grandma

import arena.script.Interaction
import command.Command

open class GrandmaScript(name: String) : ScriptOptions(name) {
    fun queueAnimation(name: String) {
        addPlay(name)
    }

    fun playSequence(name: String) {
        addPlayBlended(name)
    }

    fun play(name: String) {
        addPlay(name)
    }

    fun add(cmd: Command) {
        addCommand(cmd)
    }

    override fun doNext() {
        onIdle()
    }

    open fun onIdle() {
        onUpdate()
    }

    /** By default she waits in the script (a scene ends it, or takes her over). */
    open fun onUpdate() {}

    override fun waitsWhenIdle(): Boolean = true

    override fun doFinish() {
        onStop()
    }

    override fun isAnimationBlocked(baseAnim: String): Boolean = !canInterrupt(baseAnim)

    open fun canInterrupt(baseAnim: String): Boolean = isBaseAnimation(baseAnim)

    open fun isBaseAnimation(baseAnim: String): Boolean = allowsBaseOverride(baseAnim)

    open fun allowsBaseOverride(baseAnim: String): Boolean = canPlayWalkAnim(baseAnim)

    override fun canPlayWalkAnim(baseAnim: String): Boolean = acceptsBaseAnim(baseAnim)

    open fun acceptsBaseAnim(baseAnim: String): Boolean = super.canPlayWalkAnim(baseAnim)

    val grandmaActor: GrandmaActor
        get() = grandma()

    /** The script's own step counter, set and read by the script. */
    var stage = 0

    fun hasFlag(m: Int): Boolean = hasActionFlag(m)

    /** Hands grandma over to [interaction], which drives her from now on. */
    fun runInteraction(interaction: Interaction) = interaction.start()
}
