/*
 * Compares two filter queries by their serialized query strings.
 */
@file:JvmName("FilterQueryKt")

package app.extensions

import com.zendelix.sdk.api.filter.FilterQuery

fun FilterQuery.isDifferentFrom(other: FilterQuery): Boolean {
    return asQueryString() != other.asQueryString()
}
