/*
 * Stand-in for the engine's texture atlas: named by its path, it hands out a sub-texture per
 * region name (the same one on each call). No image is read.
 */
package rs.lib.mp.pixi

class TextureAtlas(val path: String) {
    private val textures = HashMap<String, SubTexture>()

    fun getTexture(name: String): SubTexture = textures.getOrPut(name) { SubTexture(1f, 1f) }
}
