/*
 * Carries optional speed figures for a track or route: average, max, flat, uphill and downhill.
 * The builder stores whatever Double it is given, including null, NaN or infinity, and Speed keeps
 * those raw values. Each getter filters them, returning null for anything that is not a finite
 * number. Because the getters also carry NON_NULL inclusion, Jackson leaves filtered values out
 * when serializing; an input of average NaN reads back as null and produces no average key.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Holds speed information for a track.<br>
 * Getters return null for missing, NaN or infinite values.
 */
@JsonDeserialize(builder = Speed.Builder.class)
public class Speed {

    /**
     * The fields hold the raw builder values, so reads from outside must go through the getters to
     * get the finite-or-null result.
     */
    private final Double mAverage;

    private final Double mMax;

    private final Double mFlat;

    private final Double mUpHill;

    private final Double mDownHill;

    private Speed(Builder builder) {
        mAverage = builder.mAverage;
        mMax = builder.mMax;
        mFlat = builder.mFlat;
        mUpHill = builder.mUpHill;
        mDownHill = builder.mDownHill;
    }

    /**
     * The average speed of the track or route.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getAverage() {
        // Null is tested first so the NaN and infinity checks never unbox a null. For example,
        // Double.POSITIVE_INFINITY returns null here, while 12.5 is returned unchanged.
        if (mAverage == null || mAverage.isNaN() || mAverage.isInfinite()) {
            return null;
        }

        return mAverage;
    }

    /**
     * The max speed of the track or route.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMax() {
        if (mMax == null || mMax.isNaN() || mMax.isInfinite()) {
            return null;
        }

        return mMax;
    }

    /**
     * The average speed on flat places of the track or route.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getFlat() {
        if (mFlat == null || mFlat.isNaN() || mFlat.isInfinite()) {
            return null;
        }

        return mFlat;
    }

    /**
     * The average speed uphill of the track or route.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getUpHill() {
        if (mUpHill == null || mUpHill.isNaN() || mUpHill.isInfinite()) {
            return null;
        }

        return mUpHill;
    }

    /**
     * The average speed downhill of the track or route.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDownHill() {
        if (mDownHill == null || mDownHill.isNaN() || mDownHill.isInfinite()) {
            return null;
        }

        return mDownHill;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Double mAverage;

        private Double mMax;

        private Double mFlat;

        private Double mUpHill;

        private Double mDownHill;

        public Builder() {}

        /**
         * Reads the fields directly rather than through the getters. A NaN or infinite value in
         * the source is therefore carried into the new builder, and only the getters of the
         * rebuilt Speed hide it.
         */
        public Builder(Speed speed) {
            mAverage = speed.mAverage;
            mMax = speed.mMax;
            mFlat = speed.mFlat;
            mUpHill = speed.mUpHill;
            mDownHill = speed.mDownHill;
        }

        @JsonProperty("average")
        public Builder average(Double average) {
            mAverage = average;
            return this;
        }

        @JsonProperty("max")
        public Builder max(Double max) {
            mMax = max;
            return this;
        }

        @JsonProperty("flat")
        public Builder flat(Double flat) {
            mFlat = flat;
            return this;
        }

        @JsonProperty("upHill")
        public Builder upHill(Double upHill) {
            mUpHill = upHill;
            return this;
        }

        @JsonProperty("downHill")
        public Builder downHill(Double downHill) {
            mDownHill = downHill;
            return this;
        }

        public Speed build() {
            return new Speed(this);
        }

    }

}
