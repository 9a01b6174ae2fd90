/*
 * Failure that block and chained requests return as failed results.
 */
package com.zendelix.sdk.api

internal class CanceledException(message: String? = null) : Exception(message)
