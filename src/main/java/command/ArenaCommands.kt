/*
 * The commands an arena script can build by type: a CommandFactory with the arena's commands
 * registered; add builds one and queues it on the script.
 */
package command

import arena.command.BarrierCommand
import arena.command.SingleAnimationCommand
import arena.script.ScriptArenaActor
import kotlin.reflect.KClass

class ArenaCommands(private val script: ScriptArenaActor) {
    private val factory = CommandFactory().apply {
        register(BarrierCommand::class) { BarrierCommand() }
        register(SingleAnimationCommand::class) { args -> SingleAnimationCommand(args[0] as String) }
    }

    fun add(type: KClass<*>, vararg args: Any?) {
        script.addCommand(factory.create(type, *args))
    }
}
