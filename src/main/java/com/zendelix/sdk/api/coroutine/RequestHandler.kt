package com.zendelix.sdk.api.coroutine

import okhttp3.Request
import okhttp3.Response

/** Executes a request over the network, for a [RequestDelegate] to call. */
interface RequestHandler {

    fun request(request: Request, cachingOptions: CachingOptions): Response
}
