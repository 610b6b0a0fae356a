/*
 * Stand-in for the engine's atlas loader called with a stage: loads the atlas at path for the
 * stage's renderer.
 */
package rs.lib.mp.pixi

class TextureAtlasLoadTask(stage: Stage, path: String, scale: Int) : AtlasLoadTask(stage.renderer, path, scale) {
    fun getAtlas(): TextureAtlas = atlas()
}
