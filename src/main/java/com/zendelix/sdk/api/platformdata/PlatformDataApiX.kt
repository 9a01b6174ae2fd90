/*
 * Reports royalty hits for a set of offline maps, extending PlatformDataApi with the
 * PlatformDataModuleX calls. Each report is a session-based POST whose URL path carries the
 * comma-joined map ids and whose headers carry the session token. The server sends an empty
 * answer, so the result type is Unit. When the caller gives no caching options, the UPDATE policy
 * is used.
 */
package com.zendelix.sdk.api.platformdata

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.EmptyAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.PlatformDataModuleX
import okhttp3.Request

internal class PlatformDataApiX(oa: OABase, configuration: Configuration) :
    PlatformDataApi(oa, configuration),
    PlatformDataModuleX {

    override fun mapRoyaltiesHit(offlineMapIds: Set<String>): BaseRequest<Unit> {
        // Passes null caching options, which selects the UPDATE default in the overload below.
        return mapRoyaltiesHit(offlineMapIds, null)
    }

    override fun mapRoyaltiesHit(offlineMapIds: Set<String>, cachingOptions: CachingOptions?): BaseRequest<Unit> {
        // The request is only built inside the session lambda, because the token is needed for the
        // headers. Null caching options fall back to a new UPDATE policy.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createMapRoyaltiesHitRequest(offlineMapIds, session.token),
                    object : TypeReference<Response<EmptyAnswer, Unit>>() {
                    },
                    cachingOptions ?: CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                )
            )
        }
    }

    /**
     * Example: ids {"a","b"} give the path platform/map/royalties/a,b. The order of the ids
     * follows the set's iteration order, and the token goes in headers instead of the URL.
     */
    private fun createMapRoyaltiesHitRequest(offlineMapIds: Set<String>, userToken: String): Request =
        createHttpPost(
            getBaseUriBuilder(false)
                .appendPath("platform")
                .appendPath("map")
                .appendPath("royalties")
                .appendPath(offlineMapIds.joinToString(",")),
            RequestFactory.createHeaders(userToken)
        )

}
