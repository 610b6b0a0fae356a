/*
 * The device's maker, as far as the app tells makers apart: Huawei devices (no Google services)
 * and all others.
 */
package K7

import android.os.Build

enum class Brand { HUAWEI, OTHER }

object Device {
    val brand: Brand
        get() = if (Build.MANUFACTURER.equals("huawei", ignoreCase = true)) Brand.HUAWEI else Brand.OTHER
}
