package com.zendelix.sdk.api

/** Work run by a block request; its return value is the request's result. */
fun interface Block<T> {

    fun get(): T
}
