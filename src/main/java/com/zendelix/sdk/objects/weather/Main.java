package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Main weather information such as the probability of thunderstorms
 * or the hours of sun.
 */
@JsonDeserialize(builder = Main.Builder.class)
public class Main {

    /**
     * Nullable. Unlike the numeric field below, this stays null when the JSON has no such key.
     */
    private final Importance mProbabilityOfThunderstorm;
    /**
     * A primitive, so a missing "hoursOfSun" key reads as 0.0 and cannot be told apart from a
     * forecast of no sun.
     */
    private final double mHoursOfSun;

    /**
     * A builder for {@link Main} objects.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Hours of sun.
     */
    public double getHoursOfSun() {
        return mHoursOfSun;
    }

    /**
     * @see Importance
     */
    public Importance getProbabilityOfThunderstorm() {
        return mProbabilityOfThunderstorm;
    }

    /**
     * Creates and returns a new Builder initialized with the values of this instance.
     */
    public Builder newBuilder() {
        // The new builder is independent of this instance, so changing it leaves this object
        // unchanged.
        return new Builder(this);
    }

    /**
     * Private, so instances come only from Builder.build(), either in code or through Jackson.
     */
    private Main(Builder builder) {
        mProbabilityOfThunderstorm = builder.mProbabilityOfThunderstorm;
        mHoursOfSun = builder.mHoursOfSun;
    }

    /**
     * Builder for {@link Main} objects.
     *
     * @see #builder()
     */
    public static final class Builder {

        private Importance mProbabilityOfThunderstorm;
        private double mHoursOfSun;

        /**
         * The constructor creates a Builder with the values from the passed-in immutable instance.
         */
        public Builder(Main main) {
            // Copies field by field. Both fields are immutable or primitive, so no deeper copy is
            // needed.
            mProbabilityOfThunderstorm = main.mProbabilityOfThunderstorm;
            mHoursOfSun = main.mHoursOfSun;
        }

        /**
         * Jackson needs this no-argument constructor to deserialize through the builder named in
         * the class annotation.
         */
        public Builder() {
        }

        /**
         * Returns a new instance of {@link Main} constructed with the
         * values previously set using this Builder.
         */
        public Main build() {
            // Jackson calls the method named build by default to finish deserialization, so
            // renaming it would break JSON parsing.
            return new Main(this);
        }

        /**
         * Hours of sun.
         */
        @JsonProperty("hoursOfSun")
        public Builder hoursOfSun(double hoursOfSun) {
            mHoursOfSun = hoursOfSun;
            return this;
        }

        /**
         * @see Importance
         */
        @JsonProperty("probabilityOfThunderstorm")
        public Builder probabilityOfThunderstorm(Importance probabilityOfThunderstorm) {
            // Accepts null and stores it as given. Nothing here validates it.
            mProbabilityOfThunderstorm = probabilityOfThunderstorm;
            return this;
        }
    }
}
