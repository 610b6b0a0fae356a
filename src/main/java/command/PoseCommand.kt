/*
 * The pose change of an animal that has one pose only: it finishes as soon as it starts.
 */
package command

class PoseCommand : Command() {
    override val name2: String
        get() = "pose"

    override fun start() {
        finish()
    }
}
