/*
 * The fence around the yard: a scenery part of the arena.
 */
package app.fence

import landscape.LandscapePart

class FenceField : LandscapePart("fence")
