/*
 * Builds the request that loads a carousel from the carousel/paywall endpoint. Every public
 * overload ends in createCarouselRequest, which makes the GET through createRequest, declares the
 * body as a list of Carousel, and wraps the result with RequestFactory.createSingleResultRequest
 * so callers get one Carousel. Caching defaults to a maxStale of 86400 with the UPDATE_BACKGROUND
 * policy.
 */
package com.zendelix.sdk.api.carousel

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CarouselModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Carousel
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

internal class CarouselApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CarouselModule {

    /**
     * The getter builds a new CachingOptions object on every read, so no instance is shared
     * between requests.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    /**
     * Only panels and cachingOptions are named here, so allowOffers, deepLinkOffers and version
     * take the defaults declared on the module interface.
     */
    override fun loadCarousel(panels: List<String>): BaseRequest<Carousel> {
        return loadCarousel(panels, cachingOptions = null)
    }

    /**
     * Panels are left to the interface default too, so the query depends entirely on those
     * defaults.
     */
    override fun loadCarousel(): BaseRequest<Carousel> {
        return loadCarousel(cachingOptions = null)
    }

    override fun loadCarousel(
        panels: List<String>?,
        allowOffers: Boolean,
        deepLinkOffers: List<String>?,
        version: String?,
        cachingOptions: CachingOptions?
    ): BaseRequest<Carousel> {
        // Every argument is passed explicitly, so the default values on createCarouselRequest are
        // not used on this path.
        return createCarouselRequest(
            panels = panels,
            allowOffers = allowOffers,
            deepLinkOffers = deepLinkOffers,
            version = version,
            cachingOptions = cachingOptions
        )
    }

    /**
     * Carousel v1
     *
     * Loads the carousel from .../carousel/paywall
     */
    private fun createCarouselRequest(
        panels: List<String>? = null,
        allowOffers: Boolean = true,
        deepLinkOffers: List<String>? = null,

        /**
         * If set this will override the Api default version, default when not set is version 1
         */
        version: String? = null,

        cachingOptions: CachingOptions? = null
    ): BaseRequest<Carousel> {
        // The endpoint is parsed as a list of Carousel, and createSingleResultRequest turns that
        // list-typed request into one that yields a single Carousel.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createRequest(panels, allowOffers, deepLinkOffers, version),
                object : TypeReference<List<Carousel>>() {},
                cachingOptions
            )
        )
    }

    /**
     * Carousel v1
     *
     * Builds the GET request for .../carousel/paywall
     */
    private fun createRequest(
        panels: List<String>? = null,
        allowOffers: Boolean = true,
        deepLinkOffers: List<String>? = null,
        version: String?
    ): Request = getBaseUriBuilder()
        .appendPath("carousel")
        .appendPath("paywall")
        .apply {
            // A null list leaves out the panels parameter, but an empty list still adds it.
            panels?.let {
                appendQueryParameter("panels", UriBuilder.joinTokens(",", it))
            }
            // When allowOffers is false, eligibleOffers is left out rather than being sent with
            // another value.
            if (allowOffers) {
                appendQueryParameter("eligibleOffers", "all")
            }
            // Unlike panels, null and empty lists are treated alike and both leave out
            // deeplinkOffers.
            if (!deepLinkOffers.isNullOrEmpty()) {
                appendQueryParameter("deeplinkOffers", UriBuilder.joinTokens(",", deepLinkOffers))
            }
            // The version parameter is always sent. A null version becomes version=1, and "2"
            // gives version=2.
            appendQueryParameter("version", version ?: "1")
        }.let { createHttpGet(it) }
}
