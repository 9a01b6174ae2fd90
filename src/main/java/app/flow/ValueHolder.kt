/*
 * A SharedFlow that also exposes its current value as a property.
 */
package app.flow

import kotlinx.coroutines.flow.SharedFlow

interface ValueHolder<T> : SharedFlow<T> {
    val value: T
}
