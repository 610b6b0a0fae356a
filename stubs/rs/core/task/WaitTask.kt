/*
 * Stand-in for the engine library's wait task: does nothing by itself and finishes when its owner
 * calls done() (or cancels it); it holds a task group open until then.
 */
package rs.core.task

class WaitTask : BackgroundTask()
