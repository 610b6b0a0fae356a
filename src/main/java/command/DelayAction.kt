/*
 * Waits: finishes once the given milliseconds of script time have passed.
 */
package command

class DelayAction(private val ms: Long) : Command() {
    private var elapsed = 0f

    override val name2: String
        get() = "delay($ms)"

    override fun update(delta: Float) {
        elapsed += delta * 1000f
        if (elapsed >= ms) finish()
    }
}
