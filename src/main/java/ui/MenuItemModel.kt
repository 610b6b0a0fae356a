/*
 * One entry of a choice menu: its id, an optional icon, its label and an optional emoji shown
 * before the label.
 */
package ui

class MenuItemModel(val id: String, val icon: Int?, val label: String) {
    var emoji: String? = null
}
