package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest

internal abstract class ChainedOptionalRequest<T, V>(
    request: BaseRequest<T>
) : ChainedResultRequest<T, V>(request) {

    /**
     * A failed first request reaches with() as null, just like a successful null result, so with()
     * cannot tell the two apart.
     */
    override fun withResult(result: Result<T>): BaseRequest<V> {
        return with(result.getOrNull())
    }

    /**
     * Chains a second request to the [BaseRequest] passed in the constructor. The result will be
     * the return value of [with] or a failed request if [with] throws an [ApiException],
     * an [java.io.IOException] or a [CanceledException]
     *
     * @param result Contains the result of the first request.
     * @return A new [BaseRequest]
     */
    abstract fun with(result: T?): BaseRequest<V>

}
