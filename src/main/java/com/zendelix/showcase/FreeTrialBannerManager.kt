/*
 * Answers asynchronously whether the free-trial banner may show. Each request opens a fresh
 * BillingClient, connects it and asks Play for the account's subscription purchase history. An
 * empty history yields true, while a failed setup, a failed query or a lost connection yields
 * null. Every outcome goes through finish, which closes the client and hands the answer to the
 * callback on the main thread. Helper keeps one instance bound to the application context.
 */
package com.zendelix.showcase

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchaseHistoryParams

/**
 * Decides whether the paywall shows the free-trial banner: only to users of this Google account
 * who never had a subscription of the app. The answer is null when billing is unavailable.
 */
class FreeTrialBannerManager private constructor(private val context: Context) {

    class Helper {
        private var instance: FreeTrialBannerManager? = null

        /** Free trials are offered through the Play Store, so it must be installed. */
        fun isEnabled(context: Context): Boolean =
            runCatching { context.packageManager.getPackageInfo(PLAY_STORE, 0) }.isSuccess

        @Synchronized
        fun getInstance(context: Context): FreeTrialBannerManager =
            instance ?: FreeTrialBannerManager(context.applicationContext).also { instance = it }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun loadFreeTrialBanner(callback: (Boolean?) -> Unit) {
        // Purchase updates are ignored because this client only reads history, but the builder
        // still needs a listener and pending-purchase support to build.
        val client = BillingClient.newBuilder(context).setListener { _, _ -> }.enablePendingPurchases().build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    finish(client, null, callback)
                    return
                }
                val params = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                // A null records list counts as no history, so it also means eligible.
                client.queryPurchaseHistoryAsync(params) { historyResult, records ->
                    finish(client, if (historyResult.responseCode == BillingClient.BillingResponseCode.OK) records.isNullOrEmpty() else null, callback)
                }
            }

            override fun onBillingServiceDisconnected() = finish(client, null, callback)
        })
    }

    private fun finish(client: BillingClient, eligible: Boolean?, callback: (Boolean?) -> Unit) {
        client.endConnection()
        // Posting keeps the callback on the main thread, whichever billing thread delivered the
        // result.
        mainHandler.post { callback(eligible) }
    }

    companion object {
        private const val PLAY_STORE = "com.android.vending"

        @JvmField
        val helper = Helper()
    }
}
