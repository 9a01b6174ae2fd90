/*
 * Runs a batch of HTTP requests at the same time as coroutines and merges their parsed items into
 * one Result. All of them share one job, created as a child of the job of baseApi.oa. The
 * suspending asyncResult does the work. syncResult blocks the calling thread on it, while the
 * listener overload launches it on the response dispatcher and hands over the outcome. cancel
 * stops every pending request through the shared job.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestOperation
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request

internal class ApiRequest<T, out V : ApiResponse<T>>(
    private val baseApi: BaseApi,
    private val httpClient: OkHttpClient,
    private val requests: List<Request>,
    private val requestDelegate: RequestDelegate?,
    private val cachingOptions: CachingOptions,
    private val objectParser: ObjectParser<V>,
) : BaseRequest<List<T>> {

    /**
     * Being a child job, it is cancelled whenever the parent job is cancelled, and every call on
     * this instance runs under it.
     */
    private val job: CompletableJob = Job(baseApi.oa.job)

    override fun syncResult(): Result<List<T>> = try {
        runBlocking(job + baseApi.oa.workDispatcher) {
            asyncResult()
        }
    } catch (e: CancellationException) {
        // A failed request cancels the job, so the request's own error arrives as the cause.
        Result.failure(e.cause ?: e)
    } catch (e: InterruptedException) {
        Result.failure(e)
    }

    override fun asyncResult(listener: ResultListener<Result<List<T>>>?) {
        baseApi.oa.launch(job + baseApi.oa.responseDispatcher) {
            // Without a listener the suspending asyncResult is never called, so no request is
            // sent.
            if (listener == null) return@launch
            try {
                listener.onResult(asyncResult())
            } catch (e: CancellationException) {
                listener.onResult(Result.failure(e.cause ?: e))
            } catch (e: InterruptedException) {
                listener.onResult(Result.failure(e))
            }
        }
    }

    override suspend fun asyncResult(): Result<List<T>> {
        // An empty batch succeeds with an empty list and starts no coroutines.
        if (requests.isEmpty()) {
            return Result.success(listOf())
        }
        val deferredRequests = requests.map {
            // Started lazily, so nothing is sent until awaitAll starts all of them together.
            baseApi.oa.async(job + baseApi.oa.workDispatcher, CoroutineStart.LAZY) {
                RequestOperation(
                    httpClient,
                    requestDelegate,
                    it,
                    cachingOptions,
                    objectParser
                ).execute().getOrThrow()
            }
        }
        return try {
            // Results keep request order: [a, b] and [c] flatten to [a, b, c]; the first thrown
            // error fails the whole batch.
            Result.success(deferredRequests.awaitAll().flatten())
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: IOException) {
            Result.failure(e)
        } catch (e: CanceledException) {
            Result.failure(e)
        }
    }

    override fun cancel() {
        job.cancel()
    }

}
