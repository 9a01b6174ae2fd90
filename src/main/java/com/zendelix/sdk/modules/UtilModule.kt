package com.zendelix.sdk.modules

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import java.io.InputStream
import kotlin.Unit
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * A module that provides utility function that are intended for internal use at this time.
 *
 * @suppress
 */
interface UtilModule : BaseModule {

    /**
     * Generic request to execute a block of code.
     *
     * @param block lambda to execute.
     *
     * @suppress
     */
    fun <T> block(block: com.zendelix.sdk.api.Block<T?>): BaseRequest<T>

    /**
     * A block as a request.
     *
     * @param block the block of code as [Runnable].
     * @return a request wrapping the given [block].
     *
     * @suppress
     */
    fun block(block: Runnable): BaseRequest<Unit>

    /**
     * A utility that allows for chaining requests.
     *
     * A common use case is to execute another request after a request finishes successfully.
     * This will not execute the response lambda in case the first request failed.
     *
     * @param request the initial request.
     * @param block code block to execute after the initial request succeeds.
     * The first parameter is the initial result.
     * The block must return the next instance of [BaseRequest] to execute next.
     * @return a [BaseRequest] of type [V] that will result in a result of type [V]
     * created by [block].
     * In case [request] fails, the request will result in the same exception.
     * Note that cancellation of the result will not cancel the [request].
     *
     * @suppress
     */
    fun <T, V> after(request: BaseRequest<T>, block: Block<T, V>): BaseRequest<V>

    /**
     * A utility that allows for chaining requests.
     *
     * A common use case is to execute another request after a request finishes successfully.
     * In contrast to [after], this will execute the response lambda even if the first request failed.
     *
     * @param request the initial request.
     * @param block code block to execute after the initial request succeeds.
     * The first parameter is the initial result.
     * The block must return the next instance of [BaseRequest] to execute next.
     * @return a [BaseRequest] of type [V] that will result in a result of type [V]
     * created by [block].
     * The initial exception will be ignored, i.e. provided as null to [block].
     * Note that cancellation of the result will not cancel the [request].
     *
     * @suppress
     */
    fun <T, V> afterOptional(request: BaseRequest<T>, block: Block<T, V>): BaseRequest<V>

    /**
     * A utility that allows for chaining requests.
     *
     * A common use case is to execute another request before a request is executed.
     *
     * @param request the initial request.
     * @param block code block to execute before the initial request is executed.
     * @return a [BaseRequest] of type [T] that will result in a result of type [T].
     * In case [block] fails, the request will result in the same exception
     * (i.e. the request will not be executed).
     *
     * @suppress
     */
    fun <T> before(request: BaseRequest<T>, block: Runnable): BaseRequest<T>

    /**
     * Like [iterative], but collects the results of the executed [BaseRequest]s.
     *
     * @param requests the list of [BaseRequest] to execute in order.
     * @return a [BaseRequest] that returns the list of results.
     * [BaseRequest] must be of the same type.
     *
     * @suppress
     */
    fun <T> iterativeResults(requests: List<BaseRequest<T>>): BaseRequest<List<T?>>

    /**
     * A utility to execute a list of requests in order until the list is empty
     * or one request fails.
     *
     * @param requests the list of [BaseRequest] to execute in order.
     * @return a [BaseRequest] that returns nothing and finishes successfully
     * when the list is empty or finishes unsuccessfully when one of the
     * [BaseRequest] in the list fails with an exception.
     *
     * @suppress
     */
    fun <T> iterative(requests: List<BaseRequest<T>>): BaseRequest<Unit>

    /**
     * Convert the given [request] into a request that returns an [InputStream].
     *
     * @suppress
     */
    fun inputStream(request: Request): BaseRequest<InputStream>

    /**
     * Convert the given [request] into a request that returns an [InputStream]
     * loaded through the given [cachingOptions].
     *
     * @suppress
     */
    fun inputStream(request: Request, cachingOptions: CachingOptions): BaseRequest<InputStream>

    /**
     * @suppress
     */
    fun validatedJson(request: Request): BaseRequest<ObjectNode>

    /**
     * @suppress
     */
    fun validatedJson(request: Request, cachingOptions: CachingOptions): BaseRequest<ObjectNode>

    /**
     * @suppress
     */
    fun tileList(requestUrl: HttpUrl): BaseRequest<ObjectNode?>

    /**
     * @suppress
     */
    fun tileList(requestUrl: HttpUrl, cachingOptions: CachingOptions): BaseRequest<ObjectNode>

    /**
     * Generate a unique identification String for a android installation
     *
     * @suppress
     */
    fun uniqueDeviceId(): String

    /**
     * Generate a unique identification String for a android installation
     *
     * @suppress
     */
    fun uniqueDeviceIdForAppVersion(): String

    /**
     * Sends a developer mail via the backend.
     *
     * @suppress
     */
    fun sendDevMail(from: String, to: String, subject: String, text: String): BaseRequest<ObjectNode>

    /**
     * User specific call to backend to check if backend is up and running.
     *
     * @suppress
     */
    fun checkChuck(email: String): BaseRequest<Unit>

    /**
     * Generic interface implementation that can process any [params]
     * of type [T] and create any result of type [V].
     */
    fun interface Block<T, V> {

        // The single method a [Block] implements. Because Block is a fun interface, Kotlin callers
        // can pass a lambda and Java callers can pass a lambda or method reference. For [after],
        // [params] is the result of the initial request, and the block is only run once that
        // request has succeeded. For [afterOptional], the block runs whether or not the first
        // request failed, so [params] must be treated as possibly null even when T is declared
        // non-null. The value returned here is the next request to execute. Its result becomes the
        // result of the combined request, so any exception it throws or any failure of that
        // returned request ends the chain. Cancelling the combined request does not reach back to
        // the initial request, so work already started there keeps running.
        fun process(params: T): V
    }

}
