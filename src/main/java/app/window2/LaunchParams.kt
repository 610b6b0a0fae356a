/*
 * How the window was launched: a time of day and a date to show (0 = live).
 */
package app.window2

class LaunchParams(val time: Long = 0L, val date: Long = 0L)
