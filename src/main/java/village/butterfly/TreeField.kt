/*
 * The trees of the village that butterflies and birds keep to: a scenery part of the arena.
 */
package village.butterfly

import landscape.LandscapePart

class TreeField : LandscapePart("trees")
