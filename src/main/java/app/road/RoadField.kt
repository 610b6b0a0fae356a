/*
 * The village road: a scenery part of the arena.
 */
package app.road

import landscape.LandscapePart

class RoadField : LandscapePart("road")
