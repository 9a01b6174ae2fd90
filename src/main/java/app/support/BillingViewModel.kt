/*
 * Lazily creates one BillingClient shared by all instances through connect, which runs its
 * callback once the client is ready. productDetails queries a single product on top of connect.
 * getSkuDetails turns that answer into a BillingSku, and refresh fills the cached purchases list.
 * purchase records a PendingPurchase and launches the store flow. The client's listener then calls
 * onPurchasesUpdated, which validates with the server, acknowledges, updates purchasedProduct and
 * purchases, and returns state to IDLE. The state lives in the companion object, so ownership
 * checks and upgrades only see purchases after refresh or a completed purchase.
 */
package app.support

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.live.UserProfileLoader
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.zendelix.sdk.OAX
import com.android.billingclient.api.Purchase as PlayPurchase

/**
 * Google Play billing for the Pro subscriptions and paid content. All instances share one billing
 * connection and one purchase state. A purchase only counts once the server has validated it; an
 * unavailable billing client means nothing can be bought.
 */
open class BillingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Outcome reported by getSkuDetails; only AVAILABLE makes isPurchasable true.
     */
    enum class SkuAvailability {
        AVAILABLE, CURRENTLY_NOT_AVAILABLE, NOT_SUPPORTED, BILLING_CLIENT_ERROR, USER_NOT_LOGGED_IN, ALREADY_OWNS_PRODUCT
    }

    /**
     * Shared progress: PREPARING_PURCHASE while details load and the flow launches,
     * FINISHING_PURCHASE while the server validates, IDLE otherwise, including after any failure.
     */
    enum class PurchaseState { IDLE, PREPARING_PURCHASE, FINISHING_PURCHASE }

    /**
     * Maps each option to a Play product type; productDetails treats a null option as
     * SUBSCRIPTION.
     */
    enum class PurchaseOption(val productType: String) {
        SUBSCRIPTION(BillingClient.ProductType.SUBS),
        ONE_TIME(BillingClient.ProductType.INAPP)
    }

    /** A product's store state; prices are the store's formatted texts, periods ISO 8601. */
    class BillingSku(
        val sku: String,
        val availability: SkuAvailability,
        val finalPrice: String? = null,
        val finalPeriod: String? = null,
        val reducedPrice: String? = null,
        val reducedPeriod: String? = null,
        val trialPeriod: String? = null,
        val errorCode: String? = null,
        val offerName: String? = null,
        val priceAmountMicros: Long? = null,
        val reducedCount: Int = 1,
    ) {
        val isTrial: Boolean get() = trialPeriod != null
        val isIntroductory: Boolean get() = reducedPrice != null
        /**
         * Highlighting needs a named offer plus a free or reduced phase.
         */
        val isHighlighted: Boolean get() = offerName != null && (isTrial || isIntroductory)
        fun availability(): SkuAvailability = availability
        fun priceText(): String? = finalPrice
        fun price(): String? = finalPrice
        fun priceAmount(): Long? = priceAmountMicros
        fun offerId(): String? = offerName
        fun isPurchasable(): Boolean = availability == SkuAvailability.AVAILABLE
    }

    open class PlayStoreSubscription(
        val productId: String?,
        val isPurchased: Boolean,
        val isRenewable: Boolean,
        val isPending: Boolean,
    )

    /**
     * Adds the purchase token, which purchase needs to replace an old subscription during an
     * upgrade.
     */
    class Purchase(productId: String?, isPurchased: Boolean, isRenewable: Boolean, isPending: Boolean, val purchaseToken: String) :
        PlayStoreSubscription(productId, isPurchased, isRenewable, isPending)

    fun getPurchaseState(): LiveData<PurchaseState> = state

    fun getPurchasedProduct(): LiveData<SubscriptionProduct> = purchasedProduct

    /**
     * Each call also starts a refresh, so observers receive the current list once the async query
     * answers.
     */
    fun getPurchases(): LiveData<List<Purchase>> = purchases.also { refresh() }

    /**
     * Only subscriptions are queried here, and a failed connection leaves the cached list
     * unchanged.
     */
    fun refresh() = connect { result ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return@connect
        client?.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { _, list ->
            purchases.postValue(list.map { it.toPurchase() })
        }
    }

    /**
     * Returns a new LiveData on each call. The logged-out answer is set at once; the other answers
     * are posted later from the billing callback.
     */
    fun getSkuDetails(sku: String, option: PurchaseOption?, offerIds: String?): LiveData<BillingSku?> {
        val data = MutableLiveData<BillingSku?>()
        if (currentUserId() == null) {
            data.value = BillingSku(sku, SkuAvailability.USER_NOT_LOGGED_IN)
            return data
        }
        productDetails(sku, option) { result, details ->
            data.postValue(
                when {
                    // Checks run in order: an unsupported feature comes first, then any other
                    // non-OK code, which is kept as text in errorCode.
                    result.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> BillingSku(sku, SkuAvailability.NOT_SUPPORTED)
                    result.responseCode != BillingClient.BillingResponseCode.OK ->
                        BillingSku(sku, SkuAvailability.BILLING_CLIENT_ERROR, errorCode = result.responseCode.toString())
                    // details is null when no queried product matches sku.
                    details == null -> BillingSku(sku, SkuAvailability.CURRENTLY_NOT_AVAILABLE)
                    // Ownership comes from the cached purchases list. Until refresh or a purchase
                    // has filled it, an owned product reports AVAILABLE.
                    purchases.value.orEmpty().any { it.productId == sku && it.isPurchased } -> BillingSku(sku, SkuAvailability.ALREADY_OWNS_PRODUCT)
                    else -> details.toSku(offerIds)
                }
            )
        }
        return data
    }

    /**
     * The title is ignored and the option is always SUBSCRIPTION.
     */
    fun getSkuDetails(sku: String, title: String?, offerIds: String?): LiveData<BillingSku?> =
        getSkuDetails(sku, PurchaseOption.SUBSCRIPTION, offerIds)

    /**
     * Both aliases below return a new LiveData, exactly as getSkuDetails does.
     */
    fun loadSku(sku: String, option: PurchaseOption?, offerIds: String?) = getSkuDetails(sku, option, offerIds)

    fun observeSku(sku: String, option: PurchaseOption?, offerIds: String?) = getSkuDetails(sku, option, offerIds)

    /** Starts the store's purchase flow for [sku], bought for [payedContentId] (a subscription or content id). */
    @JvmOverloads
    fun purchase(
        activity: Activity, sku: String, option: PurchaseOption?, payedContentId: String, offerId: String?,
        allowRenewal: Boolean = true, oldSku: String? = null,
    ) {
        // When no user is logged in, the call returns quietly and the state stays as it was.
        val userId = currentUserId() ?: return
        // LiveData.setValue must run on the main thread, so purchase must be called there.
        state.value = PurchaseState.PREPARING_PURCHASE
        productDetails(sku, option) { result, details ->
            val client = client
            // postValue is used because this callback need not run on the main thread.
            if (result.responseCode != BillingClient.BillingResponseCode.OK || details == null || client == null) {
                state.postValue(PurchaseState.IDLE)
                return@productDetails
            }
            val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
            // An offer token is set only when the product has subscription offers, so one-time
            // products get none.
            details.offerFor(offerId)?.let { params.setOfferToken(it.offerToken) }
            val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).setObfuscatedAccountId(userId)
            // When oldSku matches a cached purchase, that purchase's token is replaced with a
            // prorated charge; without a match the flow becomes a plain new purchase.
            purchases.value.orEmpty().firstOrNull { oldSku != null && it.productId == oldSku }?.let {
                flow.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(it.purchaseToken)
                        .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE)
                        .build()
                )
            }
            // The request is recorded before launch so onPurchasesUpdated knows what was bought; a
            // null option counts as a subscription.
            pending = PendingPurchase(sku, payedContentId, offerId, option != PurchaseOption.ONE_TIME)
            // If launching fails, the request and state are cleared; otherwise state stays
            // PREPARING_PURCHASE until onPurchasesUpdated runs.
            activity.runOnUiThread {
                if (client.launchBillingFlow(activity, flow.build()).responseCode != BillingClient.BillingResponseCode.OK) {
                    pending = null
                    state.value = PurchaseState.IDLE
                }
            }
        }
    }

    /**
     * skuFrom becomes oldSku, which triggers the replacement branch in purchase.
     */
    fun upgrade(activity: Activity, skuTo: String, skuFrom: String, option: PurchaseOption?, payedContentId: String, offerId: String?) =
        purchase(activity, skuTo, option, payedContentId, offerId, true, skuFrom)

    fun startPurchase(activity: Activity, title: String?, description: String?, productId: String, offerId: String?, allowRenewal: Boolean) {
        // An unknown product id returns quietly; otherwise product.id becomes the paid content id,
        // with the product's sku and purchase option.
        val product = SubscriptionProduct.find(productId) ?: return
        purchase(activity, product.getSku(activity), product.purchaseOption(activity), product.id, offerId, allowRenewal)
    }

    /**
     * Null while no user profile is loaded, which getSkuDetails and purchase treat as logged out.
     */
    private fun currentUserId(): String? = UserProfileLoader.getInstance(getApplication()).value?.id

    /**
     * A failed connection passes its own result with null details; otherwise the query's result
     * goes with the product whose id equals sku, or null.
     */
    private fun productDetails(sku: String, option: PurchaseOption?, callback: (BillingResult, ProductDetails?) -> Unit) = connect { result ->
        val client = client
        if (result.responseCode != BillingClient.BillingResponseCode.OK || client == null) return@connect callback(result, null)
        val product = QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
            .setProductType((option ?: PurchaseOption.SUBSCRIPTION).productType).build()
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { queryResult, list ->
            callback(queryResult, list.firstOrNull { it.productId == sku })
        }
    }

    /**
     * The client is created once, stored in the companion and reused; its listener routes every
     * purchase update to onPurchasesUpdated.
     */
    private fun connect(callback: (BillingResult) -> Unit) {
        val current = client ?: BillingClient.newBuilder(getApplication<Application>().applicationContext)
            .setListener { result, list -> onPurchasesUpdated(getApplication(), result, list) }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build().also { client = it }
        // A ready client skips the connection: the callback runs at once on the caller's thread
        // with a synthesized OK result.
        if (current.isReady) return callback(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build())
        // After a disconnect nothing happens here, but the next connect sees a client that is not
        // ready and starts the connection again.
        current.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) = callback(result)
            override fun onBillingServiceDisconnected() = Unit
        })
    }

    /**
     * What purchase recorded, for onPurchasesUpdated to send to the server.
     */
    private class PendingPurchase(val sku: String, val payedContentId: String, val offerId: String?, val subscription: Boolean)

    companion object {
        /**
         * Companion fields, shared by every instance and every observer.
         */
        private val state = MutableLiveData(PurchaseState.IDLE)
        private val purchasedProduct = MutableLiveData<SubscriptionProduct>()
        private val purchases = MutableLiveData<List<Purchase>>()
        private var client: BillingClient? = null
        private var pending: PendingPurchase? = null

        /** Completed purchases are validated by the server first, then acknowledged to the store. */
        private fun onPurchasesUpdated(application: Application, result: BillingResult, list: List<PlayPurchase>?) {
            // Only the first PURCHASED item of the update is handled.
            val request = pending
            val bought = list?.firstOrNull { it.purchaseState == PlayPurchase.PurchaseState.PURCHASED }
            // A cancel, an error, a missing request or only pending items clear the request and
            // return to IDLE.
            if (result.responseCode != BillingClient.BillingResponseCode.OK || request == null || bought == null) {
                pending = null
                state.postValue(PurchaseState.IDLE)
                return
            }
            state.postValue(PurchaseState.FINISHING_PURCHASE)
            // An order id of null is sent as an empty string.
            OAX(application).inAppPurchases()
                .validatePurchase(request.sku, bought.orderId ?: "", bought.purchaseToken, request.offerId, request.payedContentId, request.subscription)
                .asyncResult { validation ->
                    pending = null
                    if (validation.isSuccess) {
                        // Acknowledgement follows only a successful server validation; its result
                        // is not checked.
                        if (!bought.isAcknowledged) {
                            client?.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(bought.purchaseToken).build()) { }
                        }
                        // Emitted only when the content id names a SubscriptionProduct.
                        SubscriptionProduct.find(request.payedContentId)?.let { purchasedProduct.postValue(it) }
                        purchases.postValue(purchases.value.orEmpty() + bought.toPurchase())
                    }
                    state.postValue(PurchaseState.IDLE)
                }
        }

        /**
         * Only the first product id of the Play purchase is kept.
         */
        private fun PlayPurchase.toPurchase() = Purchase(
            products.firstOrNull(), purchaseState == PlayPurchase.PurchaseState.PURCHASED, isAutoRenewing,
            purchaseState == PlayPurchase.PurchaseState.PENDING, purchaseToken
        )

        /**
         * Picks the exact offer id, otherwise the base plan (null offer id), otherwise the first
         * offer; returns null when the product has no subscription offers.
         */
        private fun ProductDetails.offerFor(offerId: String?): ProductDetails.SubscriptionOfferDetails? {
            val offers = subscriptionOfferDetails ?: return null
            return offers.firstOrNull { offerId != null && it.offerId == offerId } ?: offers.firstOrNull { it.offerId == null } ?: offers.firstOrNull()
        }

        private fun ProductDetails.toSku(offerIds: String?): BillingSku {
            // One-time products report their formatted price with an empty period.
            oneTimePurchaseOfferDetails?.let { return BillingSku(productId, SkuAvailability.AVAILABLE, it.formattedPrice, "", priceAmountMicros = it.priceAmountMicros) }
            // For example, "intro, trial" becomes [intro, trial]; a null text gives an empty list,
            // so the fallback below chooses the offer.
            val wanted = offerIds?.split(",")?.map { it.trim() }.orEmpty()
            val offers = subscriptionOfferDetails.orEmpty()
            val offer = offers.firstOrNull { it.offerId in wanted } ?: offerFor(null)
                ?: return BillingSku(productId, SkuAvailability.CURRENTLY_NOT_AVAILABLE)
            val phases = offer.pricingPhases.pricingPhaseList
            // For phases [free P1W, 1.99 P1M x3, 4.99 P1M], the trial is P1W, reduced is 1.99 P1M
            // with a count of 3, and final is 4.99 P1M. The last phase is never counted as
            // reduced.
            val trial = phases.firstOrNull { it.priceAmountMicros == 0L }
            val reduced = phases.dropLast(1).firstOrNull { it.priceAmountMicros > 0L }
            val final = phases.lastOrNull()
            return BillingSku(
                productId, SkuAvailability.AVAILABLE, final?.formattedPrice, final?.billingPeriod,
                reduced?.formattedPrice, reduced?.billingPeriod, trial?.billingPeriod, null, offer.offerId,
                final?.priceAmountMicros, reduced?.billingCycleCount ?: 1
            )
        }
    }
}
