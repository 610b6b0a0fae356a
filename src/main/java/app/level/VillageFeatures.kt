/*
 * Which of the village's seasonal touches the landscape's context allows: the flies round the
 * grazing cows come in summer only.
 */
package app.level

import yo.lib.mp.gl.landscape.context.LandscapeContext

object VillageFeatures {
    fun isEnabled(context: LandscapeContext): Boolean = context.getModel().getSeasonId() == "summer"
}
