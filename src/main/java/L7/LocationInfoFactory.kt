/*
 * The ad region of a location: whether only the primary ad service may serve it, or a mix of the
 * primary and the Russian services. The regions are lists of location ids in the remote config
 * ("ad_primary_only_locations", "ad_mixed_provider_locations", comma separated); a location on
 * neither list is an ordinary region.
 */
package L7

import yo.lib.mp.model.YoModel

object LocationInfoFactory {
    fun get(locationId: String): AdRegion = AdRegion(locationId)

    class AdRegion(val locationId: String) {
        fun isPrimaryOnlyRegion(): Boolean = isListed("ad_primary_only_locations")

        fun isMixedProviderRegion(): Boolean = isListed("ad_mixed_provider_locations")

        private fun isListed(key: String): Boolean =
            YoModel.remoteConfig.getString(key)?.split(",")?.any { it.trim() == locationId } == true
    }
}
