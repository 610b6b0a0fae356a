/*
 * The app's time source: the current time in milliseconds.
 */
package app.core

object Counts {
    fun now(): Long = System.currentTimeMillis()
}
