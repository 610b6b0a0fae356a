/*
 * What this build is: the store it was built for (a setting, Google Play unless set) and the
 * app's web domain.
 */
package build

import config.AppConfig

enum class Store { GOOGLE, HUAWEI }

object AppBuild {
    var store: Store = Store.GOOGLE

    fun getDomain(): String = AppConfig.getRootDomain()
}
