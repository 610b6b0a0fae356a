/*
 * Opens an app's page in the store (market://details?id=<package>) from the fragment the
 * landscape card controller works for; source tags where the request came from.
 */
package app.main

import android.content.Intent
import android.net.Uri
import yo.activity.LandscapeCardController

object StoreLauncher {
    fun open(controller: LandscapeCardController, packageName: String, source: String?) {
        controller.fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    }
}
