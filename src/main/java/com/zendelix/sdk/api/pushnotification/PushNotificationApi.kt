/*
 * Registers a Firebase push token with the backend by posting a JSON body with "type" set to
 * "pushToken" and "token" set to the given value. The body is built first, and the HTTP request is
 * built inside a session-based request, so the session's token goes into the headers. The reply is
 * read as an empty answer with a Unit result. The module's caching options turn caching off, and
 * the same options are passed into the request.
 */
package com.zendelix.sdk.api.pushnotification

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.EmptyAnswer
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.PushNotificationModule
import com.zendelix.sdk.objects.community.authentication.Session
import okhttp3.Request

class PushNotificationApi(private val oax: OAX, configuration: Configuration) :
    BaseApi(oax, configuration),
    PushNotificationModule {

    /**
     * This is a getter, so each read builds a fresh options object with the DONT_CACHE policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .policy(CachingOptions.Policy.DONT_CACHE)
            .build()

    override fun sendFirebaseToken(firebaseToken: String): BaseRequest<Unit> {
        val tokenRequest =
            ObjectMappers.getSharedMapper().createObjectNode().put("type", "pushToken").put("token", firebaseToken)
        // The POST is built only inside this lambda, from the Session that the factory passes in,
        // and is wrapped as a single-result request.
        return RequestFactory.createSessionBasedRequest(oax) { session: Session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    getUrlRequest(session.token, tokenRequest),
                    object : TypeReference<Response<EmptyAnswer, Unit>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Adds the segments pushnotification and token after the base URI and sends the JSON body with
     * headers made from the session token.
     */
    private fun getUrlRequest(sessionToken: String, tokenJson: ObjectNode): Request {
        val builder = getBaseUriBuilder()
            .appendPath("pushnotification")
            .appendPath("token")

        return createHttpPost(builder, RequestFactory.createHeaders(sessionToken), tokenJson)
    }
}
