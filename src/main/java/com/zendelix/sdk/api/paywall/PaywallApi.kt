/*
 * Loads the paywall for the configured language and country, optionally asking for all eligible
 * offers and for specific deep-linked offers. No session is involved, so no token is sent.
 * loadPaywall builds the GET URL, pairs it with the list-answer response type and no-cache
 * options, and reduces the answer to a single Paywall.
 */
package com.zendelix.sdk.api.paywall

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OA
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.PaywallModule
import com.zendelix.sdk.objects.paywall.Paywall
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

internal class PaywallApi(oa: OA, configuration: Configuration) :
    BaseApi(oa, configuration), PaywallModule {

    override fun loadPaywall(
        allowOffers: Boolean,
        deepLinkOffers: List<String>?
    ): BaseRequest<Paywall> {
        // The answer arrives as a contents list, and createSingleResultRequest turns it into one
        // Paywall.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createUrlRequest(allowOffers, deepLinkOffers),
                object : TypeReference<Response<ContentsAnswer<Paywall>, Paywall>>() {},
                defaultCachingOptions
            )
        )
    }

    private fun createUrlRequest(allowOffers: Boolean = true, deepLinkOffers: List<String>?): Request {
        val builder = getBaseUriBuilder()
            .appendPath("paywall")
            .appendQueryParameter("locale", "${configuration.locale.language}-${configuration.country}")
        // When offers are not allowed, eligibleOffers is left out instead of being sent as false.
        if (allowOffers) {
            builder.appendQueryParameter("eligibleOffers", "all")
        }
        // Null and empty lists both mean no deep-linked offers, so the parameter is never sent
        // empty; for ["a","b"] the ids are joined by joinTokens with a comma.
        if (deepLinkOffers != null && deepLinkOffers.isNotEmpty()) {
            builder.appendQueryParameter("deeplinkOffers", UriBuilder.joinTokens(",", deepLinkOffers))
        }
        return createHttpGet(builder)
    }

    /**
     * Built fresh on each read with the DONT_CACHE policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

}
