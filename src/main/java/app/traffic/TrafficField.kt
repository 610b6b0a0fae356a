/*
 * The traffic on the far road: a scenery part of the arena.
 */
package app.traffic

import landscape.LandscapePart

class TrafficField : LandscapePart("traffic")
