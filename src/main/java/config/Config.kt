/*
 * Rendering settings the scenes read: in low-graphics mode they skip costly effects (glows).
 */
package config

object Config {
    var lowGraphics = false
}
