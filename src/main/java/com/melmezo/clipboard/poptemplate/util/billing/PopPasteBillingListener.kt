package com.melmezo.clipboard.poptemplate.util.billing

import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.Purchase

class PopPasteBillingListener : BillingUpdatesListener {
    /**
     * A null list is ignored; each purchase is visited but nothing is done with it yet.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>?) {
        if (purchases != null) {
            for (purchase in purchases) {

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
