/*
 * The bench by the house that grandpa, grandma and the cat sit on; the arena creates it for its
 * landscape view on attach. positions gives the x of each old person's seat on it (the bench level
 * runs from x -300 to 0).
 */
package app.bench

import app.level.Human
import landscape.LandscapeView

class BenchController(val view: LandscapeView) {
    companion object {
        private val seats = mapOf(Human.GRANDPA to -200, Human.GRANDMA to -100)

        fun positions(): Map<Human, Int> = seats
    }
}
