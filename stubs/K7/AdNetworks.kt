/*
 * Stand-in for the build's ad network choice: the network the build is made for (system property
 * yo.ads.network: "admob" by default, or "huawei") and whether Russian networks are forced
 * (yo.ads.forcedRussian=true).
 */
package K7

enum class AdNetwork(val id: String) {
    ADMOB("admob"),
    HUAWEI("huawei"),
}

object AdNetworks {
    val network: AdNetwork
        get() = AdNetwork.entries.firstOrNull { it.id == System.getProperty("yo.ads.network") } ?: AdNetwork.ADMOB

    fun isForcedRussian(): Boolean = System.getProperty("yo.ads.forcedRussian").toBoolean()
}
