/*
 * Implements UtilModule by composing BaseRequest values. Plain blocks become requests, after and
 * before run code around another request, and iterativeResults chains a list of requests while
 * collecting each result. The HTTP helpers build raw stream and validated JSON requests. Device
 * ids are generated once per key and afterwards read back through getValue.
 */
package com.zendelix.sdk.api.util

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.UtilModule
import com.zendelix.sdk.transform
import com.zendelix.sdk.transformOptional
import java.io.InputStream
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.Request

internal class UtilImpl(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), UtilModule {

    override fun <T> block(block: Block<T?>): BaseRequest<T> = createBlockRequest(block)

    override fun block(block: Runnable): BaseRequest<Unit> = createBlockRequest { block.run() }

    override fun <T, V> after(request: BaseRequest<T>, block: UtilModule.Block<T, V>): BaseRequest<V> =
        request.transform { block.process(it) }

    override fun <T, V> afterOptional(request: BaseRequest<T>, block: UtilModule.Block<T, V>): BaseRequest<V> =
        @Suppress("UNCHECKED_CAST") request.transformOptional { block.process(it as T) }

    /**
     * The Runnable's request comes first, and chain then continues with the given request, so the
     * result type stays T.
     */
    override fun <T> before(request: BaseRequest<T>, block: Runnable): BaseRequest<T> =
        block(block).chain { request }

    /**
     * Starts from a request holding an empty list and folds each request in order, appending each
     * result inside the chain of the one before it. For requests A and B the final list is [a, b],
     * and an empty input gives a request for an empty list.
     */
    override fun <T> iterativeResults(requests: List<BaseRequest<T>>): BaseRequest<List<T?>> =
        requests.fold(RequestFactory.createResultRequest(emptyList<T?>())) { previous, request ->
            previous.chain { results -> request.transform { results + it } }
        }

    /**
     * Uses the same folding and then discards the collected list.
     */
    override fun <T> iterative(requests: List<BaseRequest<T>>): BaseRequest<Unit> =
        iterativeResults(requests).transform { }

    override fun inputStream(request: Request): BaseRequest<InputStream> = createHttpStreamRequest(request, null)

    override fun inputStream(request: Request, cachingOptions: CachingOptions): BaseRequest<InputStream> =
        createHttpStreamRequest(request, cachingOptions)

    override fun validatedJson(request: Request): BaseRequest<ObjectNode> = validatedJson(request, defaultCachingOptions)

    override fun validatedJson(request: Request, cachingOptions: CachingOptions): BaseRequest<ObjectNode> =
        RequestFactory.createSingleResultRequest(
            createBaseRequest(request, object : TypeReference<PlainJsonResponse>() {}, cachingOptions)
        )

    /**
     * transform { it } only widens the result type to ObjectNode?, and defaultCachingOptions
     * apply.
     */
    override fun tileList(requestUrl: HttpUrl): BaseRequest<ObjectNode?> =
        tileList(requestUrl, defaultCachingOptions).transform { it }

    /**
     * Adds an Accept header asking for JSON before going through validatedJson.
     */
    override fun tileList(requestUrl: HttpUrl, cachingOptions: CachingOptions): BaseRequest<ObjectNode> =
        validatedJson(Request.Builder().url(requestUrl).header("Accept", "application/json").build(), cachingOptions)

    override fun uniqueDeviceId(): String = storedId(KEY_UNIQUE_DEVICE_ID)

    /**
     * The key gets the app's versionName appended, so for a versionName V the key becomes
     * unique_device_id_V. Each app version therefore gets its own id.
     */
    override fun uniqueDeviceIdForAppVersion(): String {
        val context = getOAX().context
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return storedId("${KEY_UNIQUE_DEVICE_ID}_$version")
    }

    /**
     * Synchronized so that two threads asking for the same missing key on this instance cannot
     * each generate and store a different UUID. The first call stores a random UUID, and later
     * calls return it.
     */
    @Synchronized
    private fun storedId(key: String): String =
        getValue(key) ?: UUID.randomUUID().toString().also { setValue(key, it) }

    override fun sendDevMail(from: String, to: String, subject: String, text: String): BaseRequest<ObjectNode> {
        val body = ObjectMappers.getSharedMapper().createObjectNode()
            .put("from", from)
            .put("to", to)
            .put("subject", subject)
            .put("text", text)
        // Caching is turned off for this post by copying defaultCachingOptions with the DONT_CACHE
        // policy.
        return validatedJson(createHttpPost(getBaseUriBuilder().appendPath("devmail"), body), defaultCachingOptions.newBuilder().policy(CachingOptions.Policy.DONT_CACHE).build())
    }

    /**
     * Only the request's completion is passed on, because the JSON result is replaced by Unit.
     */
    override fun checkChuck(email: String): BaseRequest<Unit> =
        validatedJson(
            createHttpGet(getBaseUriBuilder().appendPath("chuck").appendQueryParameter("email", email)),
            CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()
        ).transform { }

    companion object {
        private const val KEY_UNIQUE_DEVICE_ID = "unique_device_id"
    }
}
