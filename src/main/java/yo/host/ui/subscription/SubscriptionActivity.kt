/*
 * The subscription screen, opened by the subscription offers. The store in this build sells
 * nothing, so it says so and returns no purchase (RESULT_CANCELED).
 */
package yo.host.ui.subscription

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import i18n.StringUtils

class SubscriptionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        setContentView(TextView(this).apply { text = StringUtils.translate("Subscriptions are not available") })
    }
}
