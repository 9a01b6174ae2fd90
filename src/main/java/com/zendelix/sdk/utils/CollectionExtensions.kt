package com.zendelix.sdk.utils

/**
 * Cuts the list into consecutive batches of [size] items, the last one possibly shorter; e.g. 7
 * items with size 3 give batches of 3, 3 and 1.
 */
public fun <T> List<T>.splitBy(size: Int): List<List<T>> = chunked(size)
