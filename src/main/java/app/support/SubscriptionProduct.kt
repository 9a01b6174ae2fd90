/*
 * Enum of the two Pro tiers, each tied to a server content id. It derives the Play product id from
 * the package, always reports the subscription purchase option, supplies display texts, and looks
 * tiers up by id or name. BillingViewModel.startPurchase relies on find, getSku and
 * purchaseOption. onPurchasesUpdated uses find to report which tier was bought.
 */
package app.support

import android.content.Context
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.PriceInfo

/**
 * The Pro subscriptions: [id] is the server's paid content id (also the paywall's subscription id),
 * the Play product id is derived from the app's package.
 */
enum class SubscriptionProduct(val id: String) {
    SUBSCRIPTION_PRO("pro"),
    SUBSCRIPTION_PRO_PLUS("proPlus");

    val productId: String get() = id

    fun getProductId(context: Context): String = productIdFor(context)

    /**
     * For package a.b, SUBSCRIPTION_PRO_PLUS gives a.b.subscription.proplus, because the id is
     * lowercased.
     */
    fun productIdFor(context: Context): String = context.packageName + ".subscription." + id.lowercase()

    /**
     * All sku and product id aliases return productIdFor.
     */
    fun getSku(context: Context): String = productIdFor(context)
    fun getSkuId(context: Context): String = productIdFor(context)
    fun skuId(context: Context): String = productIdFor(context)
    fun skuFor(context: Context): String = productIdFor(context)

    /**
     * Every tier is a subscription; the context is not used.
     */
    fun getSkuGroup(context: Context): BillingViewModel.PurchaseOption = BillingViewModel.PurchaseOption.SUBSCRIPTION
    fun getSkuType(context: Context): BillingViewModel.PurchaseOption = BillingViewModel.PurchaseOption.SUBSCRIPTION
    fun purchaseOption(context: Context): BillingViewModel.PurchaseOption = BillingViewModel.PurchaseOption.SUBSCRIPTION

    fun getProduct(): SubscriptionProduct = this
    fun toSubscriptionProduct2(): SubscriptionProduct = this

    /**
     * SUBSCRIPTION_PRO gets its own strings; the other tier gets the second pair.
     */
    fun getDisplayTitle(context: Context): String =
        context.getString(if (this == SUBSCRIPTION_PRO) R.string.buyTour_pro else R.string.purchase_membership_finalWords_pro_plus)

    fun getDescription(context: Context): String =
        context.getString(if (this == SUBSCRIPTION_PRO) R.string.buyLiterature_pro else R.string.pro_plus_advantage_message)

    /** Only while the app sells Pro upgrades. */
    fun isAvailable(context: Context): Boolean = PurchaseSettings.isProAccountUpgradesActive(context)

    companion object {
        @JvmField
        val PRO = SUBSCRIPTION_PRO

        @JvmField
        val PRO_PLUS = SUBSCRIPTION_PRO_PLUS

        @JvmStatic
        fun find(id: String?): SubscriptionProduct? = entries.firstOrNull { it.id.equals(id, true) || it.name == id }

        @JvmStatic
        fun fromId(id: String?): SubscriptionProduct? = find(id)

        @JvmStatic
        fun fromName(name: String?): SubscriptionProduct? = find(name)

        @JvmStatic
        fun forName(name: String?): SubscriptionProduct? = find(name)

        @JvmStatic
        fun fromPriceInfo(priceInfo: PriceInfo?): SubscriptionProduct? = find(priceInfo?.name)
    }
}
