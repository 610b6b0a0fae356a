/*
 * Plays a scene's clip on the actor's second track, beside what its base track plays.
 */
package app.village.scene

import arena.command.SingleAnimationCommand

class SceneCommand(name: String) : SingleAnimationCommand(1, name)
