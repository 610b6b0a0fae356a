/*
 * The dust the actors raise on the road: a scenery part of the arena.
 */
package app.level

import landscape.LandscapePart

class DustField : LandscapePart("dust")
