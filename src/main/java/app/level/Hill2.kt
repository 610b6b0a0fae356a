/*
 * The second hill beyond the village: a layer of the landscape's art at its distance.
 */
package app.level

import parts.TreeLayer

class Hill2(distance: Float) : TreeLayer("hill2", distance)
