/*
 * Stand-in for the engine's host: the shared texture atlas of the assets and the renderer's
 * resources (the water texture). No art is loaded; textures are empty regions.
 */
package host

import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SubTexture

class Host private constructor() {
    class Textures {
        val atlas: Any = SpriteTree()
    }

    class Assets {
        private val textures = Textures()
        fun getTextures(): Textures = textures
    }

    class Resources {
        private val waterTexture = SubTexture(0f, 0f)
        fun getWaterTexture(): SubTexture = waterTexture
    }

    class Renderer {
        private val resources = Resources()
        fun getResources(): Resources = resources
    }

    private val assets = Assets()
    private val renderer = Renderer()

    fun getAssets(): Assets = assets

    fun getRenderer(): Renderer = renderer

    companion object {
        private val instance = Host()

        @JvmStatic
        fun getInstance(): Host = instance
    }
}
