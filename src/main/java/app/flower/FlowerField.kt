/*
 * The flower beds of the yard: a scenery part of the arena.
 */
package app.flower

import landscape.LandscapePart

class FlowerField : LandscapePart("flowers")
