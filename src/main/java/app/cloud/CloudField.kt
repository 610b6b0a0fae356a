/*
 * The clouds over the village: a scenery part of the arena.
 */
package app.cloud

import landscape.LandscapePart

class CloudField : LandscapePart("clouds")
