/*
 * Wraps a Play Billing client so that in-app and subscription purchases can be queried and
 * purchase flows launched, passing successful results to a BillingUpdatesListener. Construction
 * builds the client with this object as its purchase listener and at once starts a connection,
 * calling onBillingClientSetupFinished once setup reports OK. Requests go through
 * executeServiceRequest, which runs them at once when isServiceConnected is set and otherwise
 * reconnects and runs them only after a successful setup. Query results re-enter
 * onPurchasesUpdated, so purchases from queries and from the purchase flow reach the listener by
 * the same path.
 */
package com.melmezo.clipboard.poptemplate.util.billing

import android.app.Activity
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.BillingClient.FeatureType
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener

class BillingManager(
    var ctx: Activity,
    billingUpdatesListener: BillingUpdatesListener
) : PurchasesUpdatedListener {
    /**
     * Public and nullable, but onPurchasesUpdated dereferences it with !!, so setting it to null
     * makes any OK result throw.
     */
    var billingUpdatesListener: BillingUpdatesListener? = billingUpdatesListener
    private var billingClient: BillingClient
    /**
     * Holds the last setup response code, stored whether or not setup succeeded.
     */
    var billingClientResponseCode = 0
    var isServiceConnected = false

    override fun onPurchasesUpdated(
        @BillingResponse resultCode: Int, purchases: MutableList<Purchase>?
    ) {
        // Only OK reaches the listener; a cancel or any other code is logged and the purchases are
        // dropped.
        when (resultCode) {
            BillingResponse.OK -> billingUpdatesListener!!.onPurchasesUpdated(purchases)
            BillingResponse.USER_CANCELED -> Log.i(
                "billing",
                "onPurchasesUpdated() – user cancelled the purchase flow – skipping"
            )
            else -> Log.w("billing", "onPurchasesUpdated() got unknown resultCode: $resultCode")
        }
    }

    fun startServiceConnection(executeOnSuccess: Runnable?) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(@BillingResponse billingResponseCode: Int) {
                if (billingResponseCode == BillingResponse.OK) {
                    isServiceConnected = true
                    executeOnSuccess?.run()
                }
                // Assigned after executeOnSuccess has run, so the queued request still sees the
                // previous code.
                billingClientResponseCode = billingResponseCode
            }

            // Cleared on disconnect so the next request reconnects instead of running against a
            // lost service.
            override fun onBillingServiceDisconnected() {
                isServiceConnected = false
            }
        })
    }

    private fun executeServiceRequest(runnable: Runnable) {
        if (isServiceConnected) {
            runnable.run()
        } else {
            // If setup does not return OK, the runnable is never run and the caller is not told.
            startServiceConnection(runnable)
        }
    }

    fun queryPurchases() {
        val queryToExecute = Runnable {
            val time = System.currentTimeMillis()
            val purchasesResult: PurchasesResult = billingClient.queryPurchases(SkuType.INAPP)
            // If there are subscriptions supported, we add subscription rows as well
            if (areSubscriptionsSupported()) {
                val subscriptionResult: PurchasesResult =
                    billingClient.queryPurchases(SkuType.SUBS)
                if (subscriptionResult.responseCode == BillingResponse.OK) {
                    // Subscriptions are appended to the in-app result's list, so the combined
                    // result keeps the in-app response code; a failed subscription query is
                    // skipped without notice.
                    purchasesResult.purchasesList.addAll(subscriptionResult.purchasesList)
                }
            }
            onQueryPurchasesFinished(purchasesResult)
        }
        executeServiceRequest(queryToExecute)
    }

    private fun onQueryPurchasesFinished(result: PurchasesResult) {
        // Checks only the in-app response code, so a bad code discards everything, including any
        // subscriptions already appended.
        if (result.responseCode != BillingResponse.OK) {
            Log.w(
                "billing",
                "Billing client was null or result code (" + result.responseCode
                        + ") was bad – quitting"
            )
            return
        }
        Log.d("billing", "Query inventory was successful.")
        onPurchasesUpdated(BillingResponse.OK, result.purchasesList)
    }

    fun areSubscriptionsSupported(): Boolean {
        val responseCode: Int = billingClient.isFeatureSupported(FeatureType.SUBSCRIPTIONS)
        if (responseCode != BillingResponse.OK) {
            Log.w("billing", "areSubscriptionsSupported() got an error response: $responseCode")
        }
        return responseCode == BillingResponse.OK
    }

    fun initiatePurchaseFlow(skuId: String, @SkuType billingType: String) {
        executeServiceRequest(object : Runnable {
            override fun run() {
                val purchaseParams = BillingFlowParams.newBuilder()
                    .setSku(skuId)
                    .setType(billingType)
                    .build()
                billingClient.launchBillingFlow(ctx, purchaseParams)
            }
        })
    }

    init {
        // The client must be built before startServiceConnection, which calls startConnection on
        // it.
        billingClient = BillingClient.newBuilder(ctx).setListener(this).build()
        // Uses the constructor parameter, not the nullable property
        startServiceConnection(Runnable { billingUpdatesListener.onBillingClientSetupFinished() })
    }
}
