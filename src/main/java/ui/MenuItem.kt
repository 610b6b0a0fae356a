/*
 * One entry of a popup menu: its id and label.
 */
package ui

data class MenuItem(val id: Int, val label: String)
