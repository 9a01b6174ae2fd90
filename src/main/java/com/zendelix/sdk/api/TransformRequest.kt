package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import kotlin.Result

/**
 * Tranforms the original request results from `T` to `V`. If the original result is a failure
 * then `V` will also be a failure with the same exception.
 *
 * Be sure the original request doesn't have any exceptions when you call `to` or it won't be called.
 *
 * Use [TransformOptionalRequest] for more control over exceptions.
 */
internal abstract class TransformRequest<T, V>(
    request: BaseRequest<T>
) :
    TransformResultRequest<T, V>(request) {

    /**
     * Called only with a non-null successful value.
     */
    abstract fun to(result: T): V?

    override fun toResult(result: Result<T>): Result<V> {
        val original = result.getOrNull()

        // A success holding null is treated like a failure without an exception, so it yields
        // "Nothing to transform".
        return original?.let {
            to(it)?.let { transformed -> Result.success(transformed) }
                ?: Result.failure(NoResultException("to() returned null"))
        } ?: Result.failure(
            result.exceptionOrNull() ?: NoResultException("Nothing to transform")
        )
    }
}
