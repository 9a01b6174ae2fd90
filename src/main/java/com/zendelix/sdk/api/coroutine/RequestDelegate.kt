package com.zendelix.sdk.api.coroutine

import okhttp3.Request
import okhttp3.Response

/** Intercepts SDK requests; runs them, changed or not, through the [RequestHandler], or answers them itself. */
interface RequestDelegate {

    fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response?
}
