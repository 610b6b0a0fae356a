/*
 * The holiday sky over the village (fireworks, the holiday guests' flight path): a scenery part of
 * the arena. findByName finds one of its entries (a part) by name.
 */
package app.holiday

import landscape.LandscapePart

class SkyField : LandscapePart("sky") {
    fun findByName(name: String?): LandscapePart? = children.firstOrNull { it.name == name }
}
