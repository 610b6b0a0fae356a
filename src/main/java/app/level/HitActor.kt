/*
 * The target a scene hands its actor when it lets the actor go: it has no script of its own, so
 * applying it only binds the actor to it, and the actor's routine takes over from there.
 */
package app.level

import arena.script.ScriptTarget

class HitActor : ScriptTarget()
