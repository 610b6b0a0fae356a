/*
 * The bench by the house that grandpa, grandma and the cat sit on; the arena creates it for its
 * landscape view on attach.
 */
package app.bench

import landscape.LandscapeView

class BenchController(val view: LandscapeView)
