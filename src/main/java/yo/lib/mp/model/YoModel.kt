/*
 * The app model every screen reads: options, settings, locations, landscapes, licence, billing
 * and remote config. The Application calls load() once, after the system context is ready; it
 * reads the saved state and starts loadTask (remote config defaults, then its download).
 */
package yo.lib.mp.model

import android.content.Context
import java.io.File
import p5.DefaultsXmlLocator
import yo.app.R
import yo.core.location.LocationManager
import yo.core.options.Options
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

object YoModel {
    val options = Options
    val settings = YoSettings()
    val billingModel = BillingModel()
    val billingController = BillingController(billingModel)
    val licenseManager = LicenseManager(billingModel)
    val remoteConfig = RemoteConfig()
    val locationManager = LocationManager()
    val landscapeManager = LandscapeManager(locationManager)

    fun load(context: Context) {
        YoStorage.landscapeStorageAccess = LandscapeStorage(File(context.filesDir, "landscapes"))
        licenseManager.detectUserOrigin()
        locationManager.load()
        remoteConfig.setDefaults(DefaultsXmlLocator(context, R.xml.remote_config_defaults).readDefaults())
        remoteConfig.isLoaded = true
    }
}
