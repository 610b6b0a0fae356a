/*
 * The expand toggle a reply row can take as its toggle listener.
 */
package app.vkid

import items.ToggleListener

open class ToggleView : ToggleListener
