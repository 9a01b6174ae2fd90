package com.zendelix.sdk

/**
 * The base for all SDK requests.
 */
interface BaseRequest<T> {

    /**
     * Initiates an asynchronous request.
     *
     * @return The [T] result, or `null` if the request failed.
     */
    suspend fun async(): T? {
        // Any failure is collapsed into null; use asyncResult to see the exception.
        return asyncResult().getOrNull()
    }

    /**
     * Initiates an asynchronous request.
     *
     * @param listener The [ResultListener] receiving the result, or `null` if the request failed.
     */
    fun async(listener: ResultListener<T>?) {
        // A null listener still starts the request; the result is just dropped.
        asyncResult { result -> listener?.onResult(result.getOrNull()) }
    }

    /**
     * Initiates an synchronous (blocking) request
     *
     * @return The [T] result, or `null` if the request failed.
     */
    fun sync(): T? {
        // Blocks the calling thread; failures become null like async().
        return syncResult().getOrNull()
    }

    /**
     * Cancels a pending API request.
     */
    fun cancel()

    /**
     * Initiates an asynchronous request.
     *
     * @return The [Result] with the result, or an exception.
     */
    suspend fun asyncResult(): Result<T>

    /**
     * Initiates an asynchronous request.
     *
     * @param listener The [ResultListener] receiving the [Result] with the result, or an exception.
     */
    fun asyncResult(listener: ResultListener<Result<T>>?)

    /**
     * Initiates an synchronous (blocking) request
     *
     * @return The [Result] containing the [T] result or an exception.
     */
    fun syncResult(): Result<T>
}
