package app.extensions

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.ChainedRequest
import kotlin.Pair

/**
 * A utility to chain [BaseRequest]s.
 *
 * The second request is generated from the result of the first one, and both
 * results are returned together as a [Pair].
 */
fun <V, T> BaseRequest<T>.chain(generator: (T) -> BaseRequest<V>): BaseRequest<Pair<T, V>> {
    // The generator runs only once the first request has produced its result, and that result is
    // paired with the second request's value.
    return object : ChainedRequest<T, Pair<T, V>>(this) {
        override fun with(result: T): BaseRequest<Pair<T, V>> {
            return generator(result).transform { value ->
                result to value
            }
        }
    }
}
