/*
 * Stand-in for the engine's texture atlas tree: named regions. No atlas file is read; each name
 * gets one empty region, kept so the same name gives the same region.
 */
package rs.lib.mp.pixi

class SpriteTree {
    private val textures = HashMap<String, SubTexture>()

    fun getTexture(name: String): SubTexture = textures.getOrPut(name) { SubTexture(0f, 0f) }
}
