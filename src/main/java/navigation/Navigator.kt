/*
 * Opens the subscription screen: as an intent to start, or started for a result with a request
 * code. source says where the offer came from.
 */
package navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import yo.host.ui.subscription.SubscriptionActivity

object Navigator {
    const val EXTRA_SOURCE = "source"

    fun subscriptionIntent(context: Context, source: Int): Intent =
        Intent(context, SubscriptionActivity::class.java).putExtra(EXTRA_SOURCE, source)

    fun startForResult(activity: Activity, source: Int, requestCode: Int) {
        activity.startActivityForResult(subscriptionIntent(activity, source), requestCode)
    }
}
