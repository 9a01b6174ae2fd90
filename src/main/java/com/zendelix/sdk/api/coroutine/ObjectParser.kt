package com.zendelix.sdk.api.coroutine

import java.io.InputStream

/** Turns a response stream into a result object. */
interface ObjectParser<T> {

    fun parse(stream: InputStream?): T?
}
