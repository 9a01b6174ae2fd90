package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import kotlin.Result

/**
 * Tranforms the original request resuls from `T` to `V`. If the original result is a failure
 * then `to` is called with `null`.
 *
 * @see TransformRequest
 */
internal abstract class TransformOptionalRequest<T, V>(
    request: BaseRequest<T>
) :
    TransformResultRequest<T, V>(request) {

    abstract fun to(result: T?): V?

    override fun toResult(result: Result<T>): Result<V> {
        // A failed source passes null to to(), and the original exception is discarded. A null
        // return becomes a NoResultException.
        return to(result.getOrNull())?.let { Result.success(it) }
            ?: Result.failure(NoResultException("to() returned null"))
    }
}
