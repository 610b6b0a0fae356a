/*
 * Start-up state checks: checkReady throws until the app model has loaded.
 */
package app

import yo.lib.mp.model.YoModel

object AppInit {
    fun checkReady() = check(YoModel.isLoaded) { "the app model is not loaded yet" }
}
