/*
 * Holds three optional Double values, flat, upHill and downHill, read from JSON through the nested
 * Builder and kept unchanged in final fields. The getters filter them: a value that is null, NaN
 * or infinite comes back as null, and with NON_NULL inclusion such a key is left out when the
 * object is written. The builder's copy constructor takes the raw fields, so a NaN survives
 * newBuilder() and build() even though no getter reveals it.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson deserializes through Builder, mapping each of the three keys to a setter and finishing
 * with build().
 */
@JsonDeserialize(builder = Steps.Builder.class)
public class Steps {

    /**
     * Boxed Double so a missing key stays null instead of defaulting to 0.0.
     */
    private final Double mFlat;
    private final Double mUpHill;
    private final Double mDownHill;

    private Steps(Builder builder) {
        mFlat = builder.mFlat;
        mUpHill = builder.mUpHill;
        mDownHill = builder.mDownHill;
    }

    // NaN and infinite values are reported as null
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDownHill() {
        // Example: if mDownHill is positive infinity, the null and NaN tests pass but isInfinite()
        // is true, so this returns null and the downHill key is omitted from output; a value such
        // as 120.5 is returned as it is.
        Double downHill = this.mDownHill;
        if (downHill != null && !downHill.isNaN() && !this.mDownHill.isInfinite()) {
            return this.mDownHill;
        }
        return null;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getFlat() {
        Double flat = this.mFlat;
        if (flat != null && !flat.isNaN() && !this.mFlat.isInfinite()) {
            return this.mFlat;
        }
        return null;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getUpHill() {
        Double upHill = this.mUpHill;
        if (upHill != null && !upHill.isNaN() && !this.mUpHill.isInfinite()) {
            return this.mUpHill;
        }
        return null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Double mFlat;
        private Double mUpHill;
        private Double mDownHill;

        public Builder() {}

        /**
         * Copies the stored fields directly, bypassing the getter filter, so NaN or infinite
         * values are carried into the new builder.
         */
        public Builder(Steps steps) {
            mFlat = steps.mFlat;
            mUpHill = steps.mUpHill;
            mDownHill = steps.mDownHill;
        }

        /**
         * Stores whatever it is given, including null, NaN or infinity; filtering happens only
         * when the value is read through a getter.
         */
        @JsonProperty("downHill")
        public Builder downHill(Double distance) {
            this.mDownHill = distance;
            return this;
        }

        @JsonProperty("flat")
        public Builder flat(Double distance) {
            this.mFlat = distance;
            return this;
        }

        @JsonProperty("upHill")
        public Builder upHill(Double distance) {
            this.mUpHill = distance;
            return this;
        }

        /**
         * Performs no checks, so a Steps can hold any of the three values as NaN, infinite or
         * null.
         */
        public Steps build() {
            return new Steps(this);
        }

    }

}
