/*
 * Stand-in for the native popup ad shown over the main fragment: no ad network, nothing is shown.
 */
package yo.app.view.ads

import androidx.fragment.app.Fragment
import yo.lib.mp.model.ad.NativePopupAdController

class AndroidSimpleNativePopupAdController(val fragment: Fragment) : NativePopupAdController()
