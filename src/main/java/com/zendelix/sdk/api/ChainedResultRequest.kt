package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import java.io.IOException
import java.util.concurrent.CancellationException

internal abstract class ChainedResultRequest<T, V>(val request: BaseRequest<T>) : BaseRequest<V> {

    /**
     * Set only once the first request has finished. A cancel() before that is passed on to the
     * chained request as soon as it is set.
     */
    @Volatile
    private var chainedRequest: BaseRequest<V>? = null

    @Volatile
    private var cancelled = false

    /**
     * Only these three exception types become failed requests. Any other exception from withResult
     * propagates to the caller. A cancelled first request ends the chain with its cancellation, so
     * withResult never takes it for a missing result (autoLogin would log in anew).
     */
    private fun withResultCatching(result: Result<T>) = try {
        result.exceptionOrNull().takeIf { it is CancellationException }?.let { ResultRequest<V>(it) } ?: withResult(result)
    } catch (apiException: ApiException) {
        ResultRequest<V>(apiException)
    } catch (exception: IOException) {
        ResultRequest<V>(exception)
    } catch (exception: CanceledException) {
        ResultRequest<V>(exception)
    }

    /**
     * This method is called after the first request has completed.
     *
     * @param result The result of the first request
     * @return A new [BaseRequest]
     */
    abstract fun withResult(result: Result<T>): BaseRequest<V>

    override fun asyncResult(listener: ResultListener<Result<V>>?) {
        // The second request starts inside the first request's listener, on whichever thread
        // delivers that result.
        request.asyncResult { requestResult ->
            withResultCatching(requestResult).also { request ->
                chainedRequest = request
                if (cancelled) request.cancel()
            }.asyncResult(listener)
        }
    }

    override suspend fun asyncResult(): Result<V> {
        return withResultCatching(request.asyncResult()).also { request ->
            chainedRequest = request
            if (cancelled) request.cancel()
        }.asyncResult()
    }

    /**
     * Both are cancelled because either one may be the request still running.
     */
    override fun cancel() {
        cancelled = true
        request.cancel()
        chainedRequest?.cancel()
    }

    override fun syncResult(): Result<V> {
        return withResultCatching(request.syncResult()).also { request ->
            chainedRequest = request
            if (cancelled) request.cancel()
        }.syncResult()
    }

}
