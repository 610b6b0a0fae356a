/*
 * The tracks (roads, paths) of a landscape that vehicles and walkers follow.
 */
package tracks

import landscape.LandscapePart

class TracksPart : LandscapePart("tracks")
