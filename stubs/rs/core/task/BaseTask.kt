/*
 * Stand-in for the engine library's task bound to a given thread: a BackgroundTask whose start and
 * finish run on that thread.
 */
package rs.core.task

import rs.core.thread.ThreadController

open class BaseTask(thread: ThreadController) : BackgroundTask(thread)
