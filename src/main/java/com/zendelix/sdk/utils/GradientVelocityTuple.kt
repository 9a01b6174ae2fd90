package com.zendelix.sdk.utils

/**
 * A tuple of gradient and velocity.
 */
public data class GradientVelocityTuple(
    /**
     * The gradient.
     */
    public val gradient: Double,

    /**
     * The velocity.
     */
    public val velocity: Double
)
