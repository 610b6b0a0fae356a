/*
 * What an arena keeps about one of its humans: its name.
 */
package village.human

class HumanInfo(val name: String)
