/*
 * Makes the sign-in client for commenting: VK ID where the account signs in with VK (the same
 * licence check the comments view model branches on), else Google.
 */
package signin

import android.app.Activity
import app.vkid.VkIdAuthProvider
import yo.lib.mp.model.YoModel

object SignInClients {
    fun interface Factory {
        fun create(activity: Activity): SignInProvider
    }

    private val factory = Factory { activity ->
        if (YoModel.licenseManager.isVkSignIn()) VkIdAuthProvider(activity) else GoogleSignInProvider(activity)
    }

    fun getFactory(): Factory = factory
}
