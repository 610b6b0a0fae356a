/*
 * Follows the sky over the village: a scenery part of the arena.
 */
package app.level

import landscape.LandscapePart

class SkyController : LandscapePart("sky_controller")
