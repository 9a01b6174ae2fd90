package com.zendelix.sdk.api

/**
 * An [ApiResponse] contains a list of objects of type [T] or an error.
 */
public interface ApiResponse<T> {

    /**
     * The (optional) list of items of this response.
     */
    public fun getOrNull(): List<T>?

    /**
     * The (optional) error of this response.
     */
    public fun exceptionOrNull(): Throwable?

}

/**
 * Return the contents or throws the error of this response.
 */
public fun <T> ApiResponse<T>.getOrThrow(): List<T> =
    getOrNull() ?: throw (exceptionOrNull() ?: NoResultException("ApiResponse has no result or error"))
