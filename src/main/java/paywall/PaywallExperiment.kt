package paywall

import app.support.SubscriptionProduct

/** What the paywall pages show at each position, in tab order: pro, pro+, then the comparison. */
object PaywallExperiment {
    @JvmStatic
    fun productForPosition(position: Int): SubscriptionProduct? = when (position) {
        0 -> SubscriptionProduct.SUBSCRIPTION_PRO
        1 -> SubscriptionProduct.SUBSCRIPTION_PRO_PLUS
        else -> null
    }

    /** "compare" for the comparison page, "product" for a product page. */
    @JvmStatic
    fun pageType(position: Int): String = if (productForPosition(position) == null) "compare" else "product"

    @JvmStatic
    fun layoutForPosition(position: Int): String = pageType(position)
}
