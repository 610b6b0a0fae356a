/*
 * Builds commands keyed by class. It tries the creators registered for a key in registration
 * order, returns the first result and tags it with that key as its type.
 */
package command

import kotlin.reflect.KClass

class CommandFactory {
    private val creators = mutableMapOf<KClass<*>, MutableList<(Array<out Any?>) -> Any?>>()
    fun register(id: KClass<*>, creatorFunc: (Array<out Any?>) -> Any?) {
        creators.getOrPut(id) { mutableListOf() }.add(creatorFunc)
    }

    fun create(id: KClass<*>, vararg args: Any?): Command {
        val creatorsForType = creators[id] ?: throw NoSuchElementException("Unregistered type: $id")
        for (creatorFunc in creatorsForType) {
            // An Exception or Error, including a failed cast to Command, moves on to the next
            // creator; if every creator fails, the throw below runs.
            try {
                val cmd = creatorFunc.invoke(args) as Command
                cmd.type = id
                return cmd
            } catch (e: Exception) {
                // try the next creator
            } catch (e: Error) {
                // try the next creator
            }
        }
        throw NoSuchElementException("Unregistered constructor for $id")
    }
}
