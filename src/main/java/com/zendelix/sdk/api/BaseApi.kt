/*
 * Base for API modules. It builds OkHttp requests against the configured server and wraps them
 * into BaseRequest objects that parse the answers. getBaseUriBuilder yields the URL with key,
 * language and project. The createHttp factories turn that URL into GET, POST, PUT or DELETE
 * requests with JSON headers and bodies. The createBaseRequest, list and object variants pass
 * those requests to ApiRequest, together with the shared http client, the configured request
 * delegate, the caching options and a parser suited to the answer's shape. Small key-value helpers
 * keep per-subclass state in the data store.
 */
package com.zendelix.sdk.api

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.DataStore
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.HttpClientHelper
import com.zendelix.sdk.api.coroutine.JacksonObjectParser
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.InputStream
import java.util.Locale

abstract class BaseApi(
    val oa: OABase,
    override var configuration: Configuration
) : BaseModule {

    val dataStore: DataStore
        get() = oa.dataStore

    val encryptedDataStore: DataStore?
        get() = oa.encryptedDataStore

    /**
     * Re-evaluated on every read, passing the current configuration and the oa cache directory, so
     * each request factory below uses whatever configuration is set at that moment.
     */
    val httpClient: OkHttpClient
        get() = HttpClientHelper.getHttpClient(configuration, oa.cacheDir)

    fun getOA(): OABase {
        return oa
    }

    private fun attachHeaders(builder: Request.Builder, headers: Map<String, String>?): Request.Builder {
        // Accept defaults to application/json unless the caller's map holds a key spelled exactly
        // "Accept". Caller headers are then applied with header(), which replaces an earlier value
        // of the same name.
        if (headers == null || !headers.containsKey("Accept")) {
            builder.header("Accept", "application/json")
        }

        headers?.forEach {
            builder.header(it.key, it.value)
        }

        return builder
    }

    /**
     * Starts from the project-as-query form of getBaseUriBuilder, swaps the api and v2 path for
     * alpportal, and moves the language from the lang query into the path. For example, an English
     * locale ends in the path alpportal/en, while the key and proj query parameters stay.
     */
    val basePortalUriBuilder: UriBuilder
        get() = getBaseUriBuilder(false)
            .removePath("api")
            .removePath("v2")
            .appendPath("alpportal")
            .removeQueryParameter("lang")
            .appendPath(getLanguageFromLocale(oa.configuration.locale))

    /**
     * Keys are namespaced by the runtime class name, so each concrete subclass has its own
     * section, and instances of the same subclass share it.
     */
    fun getValue(key: String): String? {
        return dataStore.getValue(javaClass.name, key)
    }

    fun setValue(key: String, value: String?) {
        dataStore.setValue(javaClass.name, key, value)
    }

    fun setValues(keyValuePairs: Map<String, String?>) {
        dataStore.setValues(javaClass.name, keyValuePairs)
    }

    /**
     * Clears only the section of this runtime class, leaving other modules' values in the data
     * store.
     */
    fun clearValues() {
        dataStore.clear(javaClass.name)
    }

    /**
     * If serialization fails, the stack trace is printed and null is returned. The POST and PUT
     * overloads then send that null as an empty JSON body.
     */
    private fun jsonNodeToString(jsonNode: JsonNode): String? {
        return try {
            ObjectMappers.getSharedMapper().writeValueAsString(jsonNode)
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
            null
        }
    }

    // Factory methods

    @JvmOverloads
    fun createHttpGet(uriBuilder: UriBuilder, headers: Map<String, String>? = null): Request {
        val builder = Request.Builder().url(uriBuilder.build().toString())

        attachHeaders(builder, headers)

        return builder.build()
    }

    @JvmOverloads
    fun createHttpPost(uriBuilder: UriBuilder, headers: Map<String, String>? = null, jsonBody: String? = null): Request {
        val builder = Request.Builder().url(uriBuilder.build().toString())

        attachHeaders(builder, headers)

        // A null body still yields a POST, with an empty application/json body, because OkHttp's
        // post takes a non-null RequestBody.
        val requestBody = if (jsonBody == null) {
            "".toRequestBody(MEDIA_TYPE_JSON)
        } else {
            jsonBody.toRequestBody(MEDIA_TYPE_JSON)
        }

        builder
            .post(requestBody)
            .build()

        return builder.build()
    }

    fun createHttpPost(uriBuilder: UriBuilder, jsonBody: String): Request {
        return createHttpPost(uriBuilder, null, jsonBody)
    }

    fun createHttpPost(uriBuilder: UriBuilder, headers: Map<String, String>?, jsonBody: JsonNode?): Request {
        return createHttpPost(
            uriBuilder,
            headers,
            jsonBody?.let { jsonNodeToString(it) }
        )
    }

    fun createHttpPost(uriBuilder: UriBuilder, jsonBody: JsonNode): Request {
        return createHttpPost(uriBuilder, null, jsonBody)
    }

    @JvmOverloads
    fun createHttpPut(uriBuilder: UriBuilder, headers: Map<String, String>? = null, jsonBody: String? = null): Request {
        val builder = Request.Builder().url(uriBuilder.build().toString())

        attachHeaders(builder, headers)

        // Same empty-body fallback as POST, so a PUT with no content still carries the JSON media
        // type.
        val requestBody = if (jsonBody == null) {
            "".toRequestBody(MEDIA_TYPE_JSON)
        } else {
            jsonBody.toRequestBody(MEDIA_TYPE_JSON)
        }

        builder
            .put(requestBody)
            .build()

        return builder.build()
    }

    fun createHttpPut(uriBuilder: UriBuilder, jsonBody: String): Request {
        return createHttpPut(uriBuilder, null, jsonBody)
    }

    fun createHttpPut(uriBuilder: UriBuilder, headers: Map<String, String>?, jsonBody: JsonNode?): Request {
        return createHttpPut(
            uriBuilder,
            headers,
            jsonBody?.let { jsonNodeToString(it) }
        )
    }

    fun createHttpPut(uriBuilder: UriBuilder, jsonBody: JsonNode): Request {
        return createHttpPut(uriBuilder, null, jsonBody)
    }

    @JvmOverloads
    fun createHttpDelete(uriBuilder: UriBuilder, headers: Map<String, String>? = null): Request {
        // DELETE without a body; headers follow the same Accept default as the other factories.
        val builder = Request.Builder().delete().url(uriBuilder.build().toString())

        attachHeaders(builder, headers)

        return builder.build()
    }

    /**
     * Binds the block to this api in a BlockRequest; no HTTP request is built here.
     */
    fun <T> createBlockRequest(block: Block<T?>): BaseRequest<T> {
        return BlockRequest(this, block)
    }

    /**
     * All requests in the list share one ApiRequest, parser and set of caching options. A null
     * cachingOptions falls back to defaultCachingOptions, and each answer is parsed as V.
     */
    fun <T, V : ApiResponse<T>> createBaseRequest(
        requests: List<Request>,
        typeReference: TypeReference<V>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> = ApiRequest(
        baseApi = this,
        httpClient = httpClient,
        requests = requests,
        requestDelegate = configuration.requestDelegate,
        cachingOptions = cachingOptions ?: defaultCachingOptions,
        objectParser = JacksonObjectParser(typeReference),
    )

    /**
     * Single-request form, which wraps the request into a one-element list.
     */
    fun <T, V : ApiResponse<T>> createBaseRequest(
        request: Request,
        typeReference: TypeReference<V>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> = createBaseRequest(
        requests = CollectionUtils.wrap(request),
        typeReference = typeReference,
        cachingOptions = cachingOptions
    )

    /**
     * Like [createBaseRequest], for endpoints that answer with a plain json list.
     */
    @JvmName("createListRequest")
    fun <T> createBaseRequest(
        requests: List<Request>,
        typeReference: TypeReference<List<T>>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> = ApiRequest(
        baseApi = this,
        httpClient = httpClient,
        requests = requests,
        requestDelegate = configuration.requestDelegate,
        cachingOptions = cachingOptions ?: defaultCachingOptions,
        objectParser = object : ObjectParser<ApiResponse<T>> {
            // A fresh JacksonObjectParser reads the answer as List<T>, which is exposed unchanged
            // with no error. A null result from that parser gives null.
            override fun parse(stream: InputStream?): ApiResponse<T>? =
                JacksonObjectParser(typeReference).parse(stream)?.let { list ->
                    object : ApiResponse<T> {
                        override fun getOrNull(): List<T> = list
                        override fun exceptionOrNull(): Throwable? = null
                    }
                }
        },
    )

    /**
     * The JVM name keeps these overloads apart from the ApiResponse ones, since both erase to the
     * same List, TypeReference and CachingOptions signature.
     */
    @JvmName("createListRequest")
    fun <T> createBaseRequest(
        request: Request,
        typeReference: TypeReference<List<T>>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> = createBaseRequest(CollectionUtils.wrap(request), typeReference, cachingOptions)

    /**
     * Like [createBaseRequest], for endpoints that answer with one plain json object; the result
     * is a list of that one object.
     */
    fun <T> createObjectRequest(
        request: Request,
        typeReference: TypeReference<T>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> = ApiRequest(
        baseApi = this,
        httpClient = httpClient,
        requests = CollectionUtils.wrap(request),
        requestDelegate = configuration.requestDelegate,
        cachingOptions = cachingOptions ?: defaultCachingOptions,
        objectParser = object : ObjectParser<ApiResponse<T>> {
            // The one parsed object becomes a one-element list; for example, an answer {"id":1}
            // read as T yields a list holding that single T.
            override fun parse(stream: InputStream?): ApiResponse<T>? =
                JacksonObjectParser(typeReference).parse(stream)?.let { item ->
                    object : ApiResponse<T> {
                        override fun getOrNull(): List<T> = CollectionUtils.wrap(item)
                        override fun exceptionOrNull(): Throwable? = null
                    }
                }
        },
    )

    @JvmOverloads
    fun getBaseUriBuilder(includeProjectId: Boolean = true): UriBuilder {
        val uriBuilder = UriBuilder()
            .scheme("https")
            .authority(configuration.apiServer.value)
            .appendPath("api")
            .appendPath("v2")
            .appendQueryParameter("key", configuration.apiKey)
            .appendQueryParameter("lang", getLanguageFromLocale(configuration.locale))

        // With true, the project id is a path segment. With false, it is sent as the proj query
        // instead, which leaves the path free for basePortalUriBuilder to rewrite.
        if (includeProjectId) {
            uriBuilder
                .appendPath("project")
                .appendPath(configuration.projectId)
        } else {
            uriBuilder
                .appendQueryParameter("proj", configuration.projectId)
        }

        return uriBuilder
    }

    companion object {

        private val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()

        @JvmStatic
        fun getLanguageFromLocale(locale: Locale): String {
            // Maps locale codes to the codes the server takes. For example, pt with country BR
            // gives "br", pt with PT gives "pt", nb and nn both give "no", and the legacy in, iw
            // and ji give id, he and yi. Codes not listed, such as "de", pass through unchanged.
            return when (val language = locale.language) {
                "el" -> "gr"
                "in" -> "id"
                "iw" -> "he"
                "ji" -> "yi"
                "nb" -> "no"
                "nn" -> "no"
                "pt" -> if (locale.country.lowercase() == "br") "br" else "pt"
                else -> language
            }
        }
    }

}
