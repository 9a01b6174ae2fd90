package com.zendelix.sdk.utils

/**
 * Holds a gradient range together with the coefficients [a] and [b].
 */
public data class VelocityActivity(
    val currentGradient: Double,
    val nextGradient: Double,
    val a: Double,
    val b: Double
)
