/*
 * Stand-in for the native-ad adapter of an ad service: it wraps the service the native splash
 * owner draws its ads from.
 */
package advertising

import M5.AdvertisingService

class AdvertisingAdapter(val advertising: AdvertisingService?)
