/*
 * Declares carousel requests: with given panels, with defaults, or with optional panels, offer
 * flags, deep-link offers, version and caching options.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Carousel

interface CarouselModule : BaseModule {

    fun loadCarousel(panels: List<String>): BaseRequest<Carousel>

    fun loadCarousel(): BaseRequest<Carousel>

    fun loadCarousel(
        panels: List<String>? = null,
        allowOffers: Boolean = true,
        deepLinkOffers: List<String>? = null,
        version: String? = null,
        cachingOptions: CachingOptions? = null
    ): BaseRequest<Carousel>
}
