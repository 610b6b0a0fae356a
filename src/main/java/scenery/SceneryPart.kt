/*
 * The scenery of a landscape (buildings, props) drawn by its art at the part's distance.
 */
package scenery

import landscape.LandscapePart

class SceneryPart : LandscapePart("scenery")
