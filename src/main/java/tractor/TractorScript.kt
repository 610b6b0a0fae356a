/*
 * The tractor drives across on its level; a variant above 0 plays that variant's clip on the way
 * (4 pulls the pig on skis).
 */
package tractor

import creature.VisitScript

class TractorScript : VisitScript("tractor") {
    private var variant = 0

    fun setVariant(value: Int) {
        variant = value
    }

    override fun onStart() {
        if (variant > 0) addPlay("variant_$variant")
        super.onStart()
    }
}
