package com.melmezo.clipboard.poptemplate.util.billing

import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.Purchase
import com.melmezo.clipboard.poptemplate.util.PreferencesHelper

class PopPasteBillingListener : BillingUpdatesListener {
    /**
     * A null list is ignored; a purchase of the premium SKU marks the user as paid.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>?) {
        if (purchases != null) {
            for (purchase in purchases) {
                if (purchase.sku == PreferencesHelper.PREF_APP_SKU) {
                    PreferencesHelper.isPaidUser = true
                }
            }
        }
    }

    /**
     * Setup completion and consume results are accepted without any action.
     */
    override fun onBillingClientSetupFinished() {
    }

    override fun onConsumeFinished(token: String?, @BillingResponse result: Int) {
    }
}
