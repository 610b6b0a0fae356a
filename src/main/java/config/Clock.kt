/*
 * Switches of the landscape card: the comments' region button, ads off (a rewarded unlock then
 * needs no video) and debug checks. Set by developer builds and tests.
 */
package config

import rs.core.MpLogger

object Clock {
    /** The region button shows in a developer build (MpLogger.rd) or where set. */
    var showRegion = false
        get() = field || MpLogger.rd
    var noAds = false
    var debug = false
}
