package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest

internal abstract class ChainedRequest<T, V>(
    request: BaseRequest<T>
) : ChainedResultRequest<T, V>(request) {

    override fun withResult(result: Result<T>): BaseRequest<V> {
        // Only a non-null success is chained. Otherwise with() is skipped and the chain fails with
        // the first request's exception, or NoResultException when it succeeded with null.
        return result.getOrNull()?.let { with(it) }
            ?: ResultRequest(result.exceptionOrNull() ?: NoResultException("Nothing to chain on"))
    }

    /**
     * Chains a second request to the [BaseRequest] passed in the constructor. The result will be
     * the return value of [with] or a failed request if [with] throws an [ApiException],
     * an [java.io.IOException] or a [CanceledException]
     *
     * @param result the result of the first request.
     * @return A new [BaseRequest]
     */
    abstract fun with(result: T): BaseRequest<V>

}
