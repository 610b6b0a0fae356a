/*
 * Moves a window's moment: goLive() returns it to the live time.
 */
package yo.lib.mp.model.moment

class MomentController(private val model: MomentModel) {
    fun goLive() {
        if (model.moment.isLive) return
        model.moment.goLive()
        model.apply()
    }
}
