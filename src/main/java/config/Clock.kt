/*
 * Switches of the landscape card: the comments' region button, ads off (a rewarded unlock then
 * needs no video) and debug checks. Set by developer builds and tests.
 */
package config

object Clock {
    var showRegion = false
    var noAds = false
    var debug = false
}
