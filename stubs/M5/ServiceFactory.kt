/*
 * Stand-in for the factory of ad network services: a service by network id ("yandex",
 * "myTarget"), and the primary service of this build's network (AdNetworks.network).
 */
package M5

import K7.AdNetworks

open class ServiceFactory {
    fun createService(networkId: String): AdvertisingService = AdvertisingService(networkId)

    fun createPrimaryService(): AdvertisingService = AdvertisingService(AdNetworks.network.id)
}
