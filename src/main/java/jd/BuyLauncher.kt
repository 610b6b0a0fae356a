/*
 * Opens the purchase of the unlimited licence: a dialog offering it (the sale price in sale mode);
 * Buy asks the billing controller, and the dialog reports what the store answered.
 */
package jd

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import i18n.StringUtils as I18n
import yo.lib.mp.model.YoModel

object BuyLauncher {
    fun openSale(activity: Activity, fromBanner: Boolean) {
        show(activity, I18n.translate("Unlimited at the sale price"))
    }

    fun openPurchase(activity: Activity, source: Int, feature: Int) {
        show(activity, I18n.translate("Unlimited"))
    }

    private fun show(activity: Activity, message: String) {
        AlertDialog.Builder(activity)
            .setTitle(I18n.translate("Buy unlimited"))
            .setMessage(message)
            .setPositiveButton(I18n.translate("Buy")) { _, _ ->
                val bought = YoModel.billingController.purchase(UNLIMITED)
                Toast.makeText(activity, I18n.translate(if (bought) "Thank you!" else "The purchase was not made"), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(I18n.translate("Cancel"), null)
            .show()
    }

    private const val UNLIMITED = "unlimited"
}
