/*
 * Stand-in for the Android banner of an ad unit inside a view: no ad network, nothing is shown.
 */
package yo.app.view.ads

import android.content.Context
import android.view.View
import yo.lib.mp.model.ad.BannerController

class AndroidBannerController(val adUnitId: String, val context: Context, val view: View) : BannerController
