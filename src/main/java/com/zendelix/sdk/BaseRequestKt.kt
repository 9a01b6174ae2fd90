/*
 * Extension functions that compose BaseRequest instances: each one wraps the receiver in an
 * anonymous subclass of a transform or chained request type and forwards that type's hook to the
 * caller's lambda. Transform variants map the first request's value or Result to a new one. Chain
 * variants build a follow-up request from it. Combine variants pair the first value with the
 * follow-up's value.
 */
@file:JvmName("BaseRequestKt")

package com.zendelix.sdk

import com.zendelix.sdk.api.ChainedOptionalRequest
import com.zendelix.sdk.api.ChainedRequest
import com.zendelix.sdk.api.ChainedResultRequest
import com.zendelix.sdk.api.NullRequestException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.TransformOptionalRequest
import com.zendelix.sdk.api.TransformRequest
import com.zendelix.sdk.api.TransformResultRequest

fun <V, T> BaseRequest<T>.transform(generator: (T) -> V): BaseRequest<V> {
    return object : TransformRequest<T, V>(this) {
        override fun to(result: T): V = generator(result)
    }
}

fun <V, T> BaseRequest<T>.transformResult(generator: (Result<T>) -> Result<V>): BaseRequest<V> {
    return object : TransformResultRequest<T, V>(this) {
        override fun toResult(result: Result<T>): Result<V> = generator(result)
    }
}

fun <V, T> BaseRequest<T>.chain(generator: (T) -> BaseRequest<V>): BaseRequest<V> {
    return object : ChainedRequest<T, V>(this) {
        override fun with(result: T): BaseRequest<V> = generator(result)
    }
}

/**
 * The follow-up is mapped with transform so its value is paired with the first result; for
 * example, a request yielding 5 followed by one yielding "x" gives Pair(5, "x").
 */
fun <V, T> BaseRequest<T>.chainCombine(generator: (T) -> BaseRequest<V>): BaseRequest<Pair<T, V>> {
    return object : ChainedRequest<T, Pair<T, V>>(this) {
        override fun with(result: T): BaseRequest<Pair<T, V>> = generator(result).transform {
            result to it
        }
    }
}

fun <V, T> BaseRequest<T>.chainResult(generator: (Result<T>) -> BaseRequest<V>): BaseRequest<V> {
    return object : ChainedResultRequest<T, V>(this) {
        override fun withResult(result: Result<T>): BaseRequest<V> = generator(result)
    }
}

fun <V, T> BaseRequest<T>.transformOptional(generator: (T?) -> V?): BaseRequest<V> {
    return object : TransformOptionalRequest<T, V>(this) {
        override fun to(result: T?): V? = generator(result)
    }
}

fun <V, T> BaseRequest<T>.chainOptional(generator: (T?) -> BaseRequest<V>): BaseRequest<V> {
    return object : ChainedOptionalRequest<T, V>(this) {
        override fun with(result: T?): BaseRequest<V> = generator(result)
    }
}

/**
 * The optional variants pass the lambda a nullable value, so the first result may be null, and the
 * pair keeps that null as its first element.
 */
fun <V, T> BaseRequest<T>.chainCombineOptional(generator: (T?) -> BaseRequest<V>): BaseRequest<Pair<T?, V>> {
    return object : ChainedOptionalRequest<T, Pair<T?, V>>(this) {
        override fun with(result: T?): BaseRequest<Pair<T?, V>> = generator(result).transform { result to it }
    }
}

/**
 * A null receiver becomes a request built from a NullRequestException, so callers always get a
 * non-null BaseRequest.
 */
fun <T> BaseRequest<T>?.failIfNull(): BaseRequest<T> {
    return this ?: RequestFactory.createResultRequest(NullRequestException("Request was null"))
}
