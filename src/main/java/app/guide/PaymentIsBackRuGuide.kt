/*
 * Decides whether to remind a temporarily unlimited user that payment works again, and shows that
 * reminder as a dialog whose positive button navigates to a result-returning screen.
 * shouldShowPaymentBack checks billing, the user state, a minimum interval since the last showing
 * and a remote config flag. onStart keeps a persisted countdown in Options.paymentIsBackRu: 7 on
 * the first showing, then one less on each later showing. Once the countdown reaches zero, the
 * model's temporary unlock is cleared and the dialog switches title. lastShown is written before
 * the dialog is built, and the title choice relies on that.
 */
package app.guide

import android.text.SpannableStringBuilder
import androidx.appcompat.app.AlertDialog
import time.ClockUtils
import features.Features
import guidance.Guide
import i18n.StringUtils as SessionStore
import analytics.Analytics
import log.DebugLogger
import navigation.Navigator
import rs.core.MpLogger
import app.core.Counts
import yo.core.options.Options
import yo.lib.mp.model.YoModel
import yo.activity.guide.AndroidGuideController
import yo.app.R

/**
 * Shows dialog telling RU users that payment is available again
 * Next button leads to subscription page
 */
class PaymentIsBackRuGuide(host: AndroidGuideController) : Guide(host) {
    companion object {
        /**
         * Ten seconds when MpLogger.rd is set, otherwise 86,400,000 ms, which is one day.
         */
        private val CHECK_INTERVAL_MS: Long = if (MpLogger.rd) {
            1000 * 10
        } else {
            1000 * 60 * 60 * 24 // check once a day
        }

        fun shouldShowPaymentBack(): Boolean {
            if (!Features.isBillingEnabled()) return false
            if (!YoModel.billingModel.isTemporaryUnlimitedUser || YoModel.licenseManager.isTemporaryUnlimitedUnableToPayRu) return false


            val now = ClockUtils.now()
            val lastShown = Options.paymentIsBackRu.lastShown
            // An unset lastShown always passes. Otherwise, with the one-day interval, a reminder
            // last shown 23 hours ago is held back and one shown 25 hours ago goes through.
            if (!ClockUtils.isUnset(lastShown) && now - lastShown < CHECK_INTERVAL_MS) {
                return false
            }

            return YoModel.billingController.model.isTemporaryUnlimitedUser && YoModel.remoteConfig.getBoolean("payment_is_back_ru")
        }
    }

    private var lastShownMillis: Long = 0

    private fun isCountdownExpired(): Boolean {
        // Both parts are needed: a countdown at or below zero does not count as expired while
        // lastShown is still unset.
        return Options.paymentIsBackRu.countdown <= 0 && !ClockUtils.isUnset(Options.paymentIsBackRu.lastShown)
    }

    private fun showPaymentBackDialog() {
        Analytics.logEvent("warn_payment_is_back_ru", null)
        val controller = this.controller as AndroidGuideController
        val title = if (isCountdownExpired()) {
            "ВРЕМЕННЫЙ доступ ко всем функциям завершен"
        } else {
            "Бесплатный период заканчивается"
        }

        val builder = AlertDialog.Builder(controller.fragment.requireActivity()).apply {
            val sb = SpannableStringBuilder()
            sb.append("\nВозможность оплаты вернулась. \n\nОформите подписку сейчас и пользуйтесь YoWindow без ограничений.\n\nСпасибо за поддержку проекта!\n")
            setTitle(title)
            setMessage(sb)
            setIcon(R.drawable.ic_yowindow_circle)
            setCancelable(true)
            setPositiveButton(SessionStore.localize("Next")) { _, _ ->
                val activity = controller.fragment.requireActivity()
                Navigator.startForResult(
                    activity, 0, 23
                )
            }
            // Finishes the guide however the dialog is closed, including after the positive
            // button.
            setOnDismissListener { finish() }
        }

        val dialog = builder.create()
        lastShownMillis = Counts.timeMillis()
        dialog.show()
    }

    override fun onStart() {
        val now = ClockUtils.now()
        val options = Options.paymentIsBackRu

        // Trace: the first start sets 7, and starts two through eight lower it to 6, 5 and so on
        // down to 0. The eighth start therefore clears isTemporaryUnlocked and picks the expired
        // title. Any further start drives the countdown below zero and also logs an error.
        if (ClockUtils.isUnset(options.lastShown)) {
            options.countdown = 7
        } else {
            options.countdown--

            if (options.countdown <= 0) {
                YoModel.billingController.model.isTemporaryUnlocked = false
            }
            if (options.countdown < 0) {
                DebugLogger.logError(IllegalStateException("paymentIsBackSoonRuGuide.countdown < 0"))
            }
        }
        // Written before showPaymentBackDialog, so isCountdownExpired sees a set lastShown even on
        // the first showing, when the countdown is 7.
        options.lastShown = now
        showPaymentBackDialog()
    }
}
