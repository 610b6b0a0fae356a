/*
 * The ad services the owners use: advertising is the service ads come from by default, and
 * primaryAdvertising the service of the build's own network. setupAdvertising sets both.
 */
package yo.lib.mp.model.ad

import M5.AdvertisingService

object YoAdvertisingAccess {
    var advertising: AdvertisingService? = null

    var primaryAdvertising: AdvertisingService? = null
}
