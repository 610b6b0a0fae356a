/*
 * Stand-in for the engine library's task event: the "finish" event that a task hands to its finish
 * callback and finish signal.
 */
package rs.core.task

import rs.core.event.Event

class TaskEvent(@JvmField val task: BackgroundTask) : Event("finish", task)
