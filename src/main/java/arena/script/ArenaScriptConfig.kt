/*
 * Config of an arena actor's script: an exclusive script keeps other scripts off its actor.
 */
package arena.script

import scriptconfig.ScriptConfig

class ArenaScriptConfig : ScriptConfig() {
    var isExclusive = false
}
