/*
 * Stand-in for the ad consent controller (the networks' user-consent form). It holds the two
 * services it was made for; no form is shown, so nothing is asked of the user.
 */
package consent

import M5.AdvertisingService
import rs.lib.ad.IAndroidAdvertising

class ConsentController(val androidAdvertising: IAndroidAdvertising, val advertising: AdvertisingService?)
