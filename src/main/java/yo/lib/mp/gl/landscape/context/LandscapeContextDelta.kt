/*
 * What changed in a landscape context: everything, or the light (the time of day).
 */
package yo.lib.mp.gl.landscape.context

class LandscapeContextDelta(val all: Boolean = false, val light: Boolean = false)
