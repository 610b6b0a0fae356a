/*
 * A message for the user (shown as a toast): its text and whether it stays long.
 */
package ui

data class CatScript(val text: String, val isLong: Boolean)
