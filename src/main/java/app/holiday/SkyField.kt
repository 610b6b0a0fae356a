/*
 * The holiday sky over the village (fireworks, the holiday guests' flight path): a scenery part of
 * the arena.
 */
package app.holiday

import landscape.LandscapePart

class SkyField : LandscapePart("sky")
