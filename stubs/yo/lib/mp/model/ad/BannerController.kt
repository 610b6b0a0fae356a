/*
 * Stand-in for the ad SDK side of a window's banner: the banner a window shows (no ad network in
 * this build).
 */
package yo.lib.mp.model.ad

interface BannerController
