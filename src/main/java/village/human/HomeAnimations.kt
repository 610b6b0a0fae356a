/*
 * The clips a human leaves and enters the house with.
 */
package village.human

class HomeAnimations(val homeOut: String, val homeIn: String)
