/*
 * Base for requests that run a source request and convert its Result through the subclass's
 * toResult. All three result paths share the same exception handling, and cancel goes to the
 * source.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import java.io.IOException
import kotlin.Result

/**
 * Tranforms the original request results from `T` to `V`.
 *
 * **Important:** wrap your code in a `try-catch` block!
 */
internal abstract class TransformResultRequest<T, V>(
    private val request: BaseRequest<T>
) :
    BaseRequest<V> {

    override fun asyncResult(listener: ResultListener<Result<V>>?) {
        request.asyncResult { result ->
            listener?.onResult(toResultCatching(result))
        }
    }

    override suspend fun asyncResult(): Result<V> {
        return toResultCatching(request.asyncResult())
    }

    override fun syncResult(): Result<V> {
        return toResultCatching(request.syncResult())
    }

    /**
     * Only ApiException, IOException and CanceledException become failures; any other exception
     * thrown by toResult reaches the caller or the source's callback.
     */
    private fun toResultCatching(result: Result<T>): Result<V> = try {
        toResult(result)
    } catch (ae: ApiException) {
        Result.failure(ae)
    } catch (ioe: IOException) {
        Result.failure(ioe)
    } catch (ce: CanceledException) {
        Result.failure(ce)
    }

    abstract fun toResult(result: Result<T>): Result<V>

    override fun cancel() {
        request.cancel()
    }
}
