/*
 * A single-animation command whose start and finish hooks add nothing.
 */
package scripts.kennel

import arena.command.SingleAnimationCommand

class KennelAnimation(animName: String) : SingleAnimationCommand(animName) {
    public override fun onStart() {}

    public override fun onFinish() {}
}
