/*
 * Pairs a point's altitude, which may be absent, with its cumulative distance along the segment.
 */
package com.zendelix.sdk.utils

internal data class ElevationDistanceTuple(
    val elevation: Double?,
    val distance: Double,
)
