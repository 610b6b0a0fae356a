/*
 * Stand-in for the engine library's pixel-ratio table: a screen density in dpi over the 160 dpi
 * baseline.
 */
package rs.lib.mp.pixi

object PixelRatio {
    fun forResolution(resolution: Int): Float = resolution / 160f
}
