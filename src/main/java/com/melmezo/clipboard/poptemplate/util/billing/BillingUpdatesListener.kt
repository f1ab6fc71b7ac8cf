/*
 * Declares the callbacks for billing setup, purchase updates and consume results; the purchase
 * list and the consume token can both be null.
 */
package com.melmezo.clipboard.poptemplate.util.billing

import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.Purchase

/**
 * Receives what BillingManager learns from the billing client.
 */
interface BillingUpdatesListener {
    fun onBillingClientSetupFinished()
    fun onPurchasesUpdated(purchases: List<Purchase>?)
    fun onConsumeFinished(token: String?, @BillingResponse result: Int)
}
