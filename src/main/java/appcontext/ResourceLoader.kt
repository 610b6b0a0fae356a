/*
 * Loads a landscape's resources; its id names the landscape they come from.
 */
package appcontext

open class ResourceLoader(val id: String)
