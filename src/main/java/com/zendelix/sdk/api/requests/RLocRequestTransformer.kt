/*
 * Adds an "rloc" query parameter built from the device location to requests that the matcher
 * accepts. The configuration's location data source is queried on every matching transform. If
 * there is no data source, or it returns no location, the request passes through unchanged.
 */
package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.requests.WrapAndTransformRequestDelegate.RequestTransformer
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.utils.extensions.getRloc
import okhttp3.Request

/**
 * Attaches the rloc query parameter, if device location information is available
 */
class RLocRequestTransformer(private val requestMatcher: RequestMatcher) : RequestTransformer {

    private fun attachRLocParameter(request: Request, location: ApiLocation?): Request {
        location ?: return request

        // The value is getRloc() turned into a string. addQueryParameter appends it even when the
        // URL already has an rloc parameter.
        val rloc = location.getRloc().toString()
        val urlBuilder = request.url.newBuilder()
        val urlRewrite = urlBuilder.addQueryParameter("rloc", rloc).build()

        return request.newBuilder().url(urlRewrite).build()
    }

    override fun transform(oa: OAX, request: Request): Request =
        if (requestMatcher.match(request)) {
            // We use the location data source from the OAX configuration
            val locationDataSource = oa.configuration.locationDataSource
            attachRLocParameter(request, locationDataSource?.queryLocation())
        } else {
            request
        }
}
