/*
 * Serves a result that is already known, whether a value, a block computed on demand, or an error,
 * through the BaseRequest interface. Every sync, suspend or callback call runs createResult again.
 * The listener is called straight away on the caller's thread.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import kotlin.Result

/**
 * A wrapper class for returning directly a static result from a request function.
 * This may be a result loaded from disk/sql-lite/in memory cache/...
 */
internal class ResultRequest<T> : BaseRequest<T> {

    private var result: T? = null
    private var lazyResult: Block<T?>? = null
    private var canceled = false
    private var error: Throwable? = null

    constructor(result: T?) {
        this.result = result
        this.lazyResult = null
        this.canceled = false
    }

    constructor(lazyResult: Block<T?>) {
        this.result = null
        this.lazyResult = lazyResult
        this.canceled = false
    }

    constructor(error: Throwable) {
        this.error = error
        this.result = null
        this.lazyResult = null
        this.canceled = false
    }

    override fun cancel() {
        canceled = true
    }

    override fun asyncResult(listener: ResultListener<Result<T>>?) {
        listener?.onResult(createResult())
    }

    private fun createResult(): Result<T> {
        // Once canceled, every later call fails, even if a value is present.
        if (canceled) {
            return Result.failure(CanceledException())
        }
        // The lazy block runs on every call; if it returns null, the stored value is used.
        val result = lazyResult?.let {
            it.get()
        } ?: result
        // A null value fails with the stored error, or else with NoResultException("ResultRequest
        // was empty").
        return result?.let {
            Result.success(it)
        } ?: Result.failure(
            error
                ?: NoResultException(
                    "ResultRequest was empty"
                )
        )
    }

    override suspend fun asyncResult(): Result<T> = createResult()

    override fun syncResult(): Result<T> = createResult()
}
