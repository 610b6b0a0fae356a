/*
 * Tells listeners which landscape's info has changed.
 */
package yo.lib.mp.model.landscape

class LandscapeInfoDelta(val id: String)
