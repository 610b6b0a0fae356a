/*
 * The app model every screen reads: options, settings, locations, landscapes, licence, billing
 * and remote config. The Application calls load() once, after the system context is ready; it
 * reads the saved state and starts loadTask (remote config defaults, then its download).
 */
package yo.lib.mp.model

import android.content.Context
import java.io.File
import M5.ServiceFactory
import p5.DefaultsXmlLocator
import yo.app.R
import rs.core.task.CompositeTask
import yo.core.location.LocationManager
import yo.core.options.Options
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.landscape.AndroidRandomLandscapeController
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
    val ad = YoAdvertising()

    @Volatile
    var isLoaded = false
        private set
    lateinit var loadTask: CompositeTask
        private set

    fun load(context: Context) {
        YoStorage.landscapeStorageAccess = LandscapeStorage(File(context.filesDir, "landscapes"))
        licenseManager.detectUserOrigin()
        locationManager.load()
        landscapeManager.randomController = AndroidRandomLandscapeController(landscapeManager)
        val task = CompositeTask()
        task.add(RemoteConfigLoadTask(DefaultsXmlLocator(context, R.xml.remote_config_defaults)))
        task.onFinishSignal.add { ad.setupAdvertising(ServiceFactory()) }
        task.onFinishSignal.add { isLoaded = true }
        loadTask = task
        task.start()
    }
}
