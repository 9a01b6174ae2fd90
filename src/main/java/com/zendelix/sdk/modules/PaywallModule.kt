package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.paywall.Paywall

/**
 * Both parameters have defaults, so Kotlin callers may call loadPaywall() with no arguments. Java
 * callers must pass both.
 */
interface PaywallModule : BaseModule {

    /**
     * Retrieves the paywall data.
     *
     * @param allowOffers `true` (default) if offers are included, or `false` to not include them.
     * @param deepLinkOffers An optional list of additional offers to include in the results.
     */
    fun loadPaywall(
        allowOffers: Boolean = true,
        deepLinkOffers: List<String>? = null
    ): BaseRequest<Paywall>
}
