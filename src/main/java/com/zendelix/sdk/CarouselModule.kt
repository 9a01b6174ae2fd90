package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Carousel

interface CarouselModule : BaseModule {

    fun loadCarousel(panels: List<String>): BaseRequest<Carousel>

    fun loadCarousel(): BaseRequest<Carousel>

    fun loadCarousel(panels: List<String>?, allowOffers: Boolean, deepLinkOffers: List<String>?, version: String?, cachingOptions: CachingOptions?): BaseRequest<Carousel>
}
