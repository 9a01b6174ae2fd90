/*
 * Runs a block as a cancellable request on the work dispatcher, under a job that is a child of
 * baseApi.oa.job. The listener variant and syncResult both go through the suspending asyncResult:
 * the first launches it on the response dispatcher, the second blocks the calling thread. cancel()
 * stops pending or running work through that job.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class BlockRequest<T>(
    private val baseApi: BaseApi,
    private val block: Block<T?>
) : BaseRequest<T> {

    /**
     * Child of the API's job, so cancelling that job also cancels this request, while cancel()
     * here leaves the parent running.
     */
    private val job: CompletableJob = Job(baseApi.oa.job)

    override fun asyncResult(listener: ResultListener<Result<T>>?) {
        baseApi.oa.launch(job + baseApi.oa.responseDispatcher) {
            try {
                listener?.onResult(asyncResult())
            } catch (ex: CancellationException) {
                listener?.onResult(Result.failure(ex.cause ?: ex))
            } catch (ex: InterruptedException) {
                listener?.onResult(Result.failure(ex))
            }
        }
    }

    override suspend fun asyncResult(): Result<T> {
        return try {
            // Started lazily, so the block runs only when await is reached. A null result becomes
            // a NoResultException.
            val asyncResult = baseApi.oa.async(
                job + baseApi.oa.workDispatcher,
                CoroutineStart.LAZY
            ) {
                block.get() ?: throw NoResultException("Block returned null")
            }

            Result.success(asyncResult.await())
        } catch (apiException: ApiException) {
            Result.failure(apiException)
        } catch (exception: IOException) {
            Result.failure(exception)
        } catch (exception: CanceledException) {
            Result.failure(exception)
        }
    }

    override fun cancel() {
        job.cancel()
    }

    override fun syncResult(): Result<T> {
        return try {
            val result = runBlocking(job + baseApi.oa.workDispatcher) {
                return@runBlocking asyncResult()
            }

            result
        } catch (ex: CancellationException) {
            // A failed block cancels the job, so the block's own error arrives as the cause.
            Result.failure(ex.cause ?: ex)
        } catch (ex: InterruptedException) {
            Result.failure(ex)
        }
    }

}
