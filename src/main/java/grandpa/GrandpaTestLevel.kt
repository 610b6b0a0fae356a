/*
 * Test scene that places the camera on start and builds a hidden firewood actor during
 * preparation, adding it to the scene container once it is initialised; onIdle adds no commands.
 */
package grandpa

import arena.script.ArenaActor

class GrandpaTestLevel : GrandpaBaseLevel("grandpa_test") {
    private var step = 1

    override fun onStart() {
        prepareStart()
        setupCamera()
    }

    override fun onIdle() {
    }

    override fun onPrepare() {
        super.onPrepare()

        val sticks = ArenaActor(arena)
        sticks.isVisible = false
        sticks.name = "firewood"
        sticks.packageName = "grandpa"
        sticks.folder = "grandpa"
        sticks.setSkeletonFiles(arrayOf("firewood.skel"))
        sticks.setAnimation("animation")
        sticks.setScale(1.0f)
        // The actor is added to the container only if the context has not been disposed by the
        // time initialisation completes.
        sticks.onInit = { _ ->
            if (!arena.isDisposed) {
                arena.container.addChild(sticks)
            }
        }
    }

    override fun onTick(delta: Long) {
        super.onTick(delta)
    }

    companion object {
    }
}
