/*
 * The hay stacks of the meadow: a scenery part of the arena.
 */
package app.hay

import landscape.LandscapePart

class HayField : LandscapePart("hay")
