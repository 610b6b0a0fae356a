/*
 * Shows a persistent native banner promoting a subscription. The banner is built from the window's
 * native UI when the guide starts and disposed when the guide stops. Clicking it opens the
 * subscription screen through the fragment. Dismissing it records the offer as seen, but only when
 * the banner reports isSubscribed.
 */
package app.guide

import android.text.SpannableStringBuilder
import guidance.Guide
import yo.activity.MainFragment
import analytics.Analytics
import nativeui.NativeBannerBuilder
import navigation.Navigator
import yo.activity.guide.AndroidGuideController
import yo.core.options.Options

/**
 * Promotes Subscription Options on RuStore
 * Banner button leads to Subscription page
 */
class RuStoreSubscriptionGuide(controller: AndroidGuideController) : Guide(controller) {
    private var banner: NativeBannerBuilder? = null

    init {
        // Marks the guide persistent; the banner is kept in a field so that onStop can dispose it.
        persistent = true
    }
    override fun onStart() {
        val fragment: MainFragment = (controller as AndroidGuideController).fragment
        val banner = controller.appWindow.nativeUi.createBanner()
        banner.title = "Подписка на YoWindow в RuStore заработала"
        val sb = SpannableStringBuilder()
        sb.append("Без рекламы. Без ограничений.")
        banner.message = sb
        banner.buttonText = "Подписаться"
        banner.feature = "all_landscapes_available"
        // The fragment is captured in onStart, so the click uses the fragment that was current at
        // that time.
        banner.setOnClick {
            openSubscriptionPage(fragment)
        }

        banner.setOnDismiss {
            markOfferSeen(banner)
        }

        banner.show()
        this.banner = banner
    }

    override fun onStop() {
        // Copied to a local so the null check and the dispose call see the same value.
        val b = banner
        if (b != null) {
            b.dispose()
        }
    }


    companion object {
        private fun openSubscriptionPage(fragment: MainFragment) {
            val context = fragment.requireContext()
            val intent = Navigator.subscriptionIntent(context, 0)
            fragment.startActivity(intent)
        }

        private fun markOfferSeen(banner: NativeBannerBuilder) {
            // Without isSubscribed, dismissing logs nothing and leaves the option untouched.
            if (!banner.isSubscribed) {
                return
            }
            Analytics.logEvent("ru_subscription_offer_seen", null)
            Options.setRuSubscriptionOfferSeen(true)
        }
    }
}
