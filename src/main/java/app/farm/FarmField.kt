/*
 * The farm field behind the house: a scenery part of the arena.
 */
package app.farm

import landscape.LandscapePart

class FarmField : LandscapePart("farm")
