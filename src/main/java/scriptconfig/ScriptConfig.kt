/*
 * Settings a script takes when it starts (see ActorScript.createConfig), and how a script ended.
 */
package scriptconfig

open class ScriptConfig

enum class ScriptOutcome {
    FINISHED,
    CANCELLED
}
