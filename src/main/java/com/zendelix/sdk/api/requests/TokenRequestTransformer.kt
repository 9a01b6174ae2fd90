/*
 * Puts the active session's user token into the Authorization header of requests that the matcher
 * accepts. A request that has no session token, or that already starts with a Bearer
 * authorization, is returned unchanged.
 */
package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.requests.WrapAndTransformRequestDelegate.RequestTransformer
import okhttp3.Request

class TokenRequestTransformer(private val requestMatcher: RequestMatcher) : RequestTransformer {

    private fun attachUserToken(request: Request, userToken: String?): Request {
        userToken ?: return request

        // An existing header that is not Bearer is kept, and the token value is added after a
        // comma, so "Basic x" becomes "Basic x, " followed by the token value. The check is
        // case-sensitive, so "bearer ..." is not skipped.
        val authorizationHeaderValue = request.header("Authorization")
        if (authorizationHeaderValue != null && authorizationHeaderValue.startsWith("Bearer")) {
            return request
        }

        val headers = RequestFactory.createHeaders(userToken)
        val userTokenValue = headers["Authorization"] ?: return request
        return request.newBuilder()
            .header(
                "Authorization",
                if (authorizationHeaderValue != null) "$authorizationHeaderValue, $userTokenValue" else userTokenValue,
            )
            .build()
    }

    override fun transform(oa: OAX, request: Request): Request =
        if (requestMatcher.match(request)) {
            // When there is no active session, the token is null and attachUserToken returns the
            // request unchanged.
            val userToken = oa.community().user().activeSession?.getToken()
            attachUserToken(request, userToken)
        } else {
            request
        }
}
