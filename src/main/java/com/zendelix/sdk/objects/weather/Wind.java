package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Exposition;

/**
 * Contains wind forecast information
 */
@JsonDeserialize(builder = Wind.Builder.class)
public class Wind {

    /**
     * Nullable, whereas speed below defaults to 0 when its key is missing.
     */
    private final Exposition mDirection;
    /**
     * A primitive, so a missing "speed" key reads as 0, the same as calm.
     */
    private final int mSpeed;
    private final Importance mStrength;

    /**
     * A builder for {@link Wind} objects.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The wind direction
     *
     * @see Exposition
     */
    public Exposition getDirection() {
        return mDirection;
    }

    /**
     * The wind speed
     */
    public int getSpeed() {
        return mSpeed;
    }

    /**
     * @see Importance
     */
    public Importance getStrength() {
        return mStrength;
    }

    /**
     * Creates and returns a new Builder initialized with the values of this instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Private, so instances are created only by Builder.build().
     */
    private Wind(Builder builder) {
        mDirection = builder.mDirection;
        mSpeed = builder.mSpeed;
        mStrength = builder.mStrength;
    }

    /**
     * Builder for {@link Wind} objects.
     *
     * @see #builder()
     */
    public static final class Builder {

        private Importance mStrength;
        private Exposition mDirection;
        private int mSpeed;

        /**
         * The constructor creates a Builder with the values from the passed-in immutable instance.
         */
        public Builder(Wind wind) {
            // A shallow copy. The Exposition and Importance values are shared with the source
            // instance.
            mDirection = wind.mDirection;
            mSpeed = wind.mSpeed;
            mStrength = wind.mStrength;
        }

        /**
         * Required by Jackson for builder-based deserialization.
         */
        public Builder() {
        }

        /**
         * Returns a new instance of {@link Wind} constructed with the
         * values previously set using this Builder.
         */
        public Wind build() {
            // Speed and strength are not checked against each other, and both are kept exactly as
            // set.
            return new Wind(this);
        }

        /**
         * The wind direction
         *
         * @see Exposition
         */
        @JsonProperty("direction")
        public Builder direction(Exposition direction) {
            mDirection = direction;
            return this;
        }

        /**
         * The wind speed
         */
        @JsonProperty("speed")
        public Builder speed(int speed) {
            mSpeed = speed;
            return this;
        }

        /**
         * @see Importance
         */
        @JsonProperty("strength")
        public Builder strength(Importance windStrength) {
            // Stores null as given. Nothing here validates it.
            mStrength = windStrength;
            return this;
        }
    }
}
