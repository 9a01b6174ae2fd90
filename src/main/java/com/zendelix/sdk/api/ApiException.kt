package com.zendelix.sdk.api

/**
 * The base exception class for all Api errors.
 */
public open class ApiException(
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
