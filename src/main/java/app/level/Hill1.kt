/*
 * The nearest hill beyond the village: a layer of the landscape's art at its distance.
 */
package app.level

import parts.TreeLayer

class Hill1(distance: Float) : TreeLayer("hill1", distance)
