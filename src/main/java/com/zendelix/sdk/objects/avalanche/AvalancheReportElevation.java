package com.zendelix.sdk.objects.avalanche;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Both bounds are boxed Integers so that an open side can be expressed as null. Nothing checks
 * that begin is not above end.
 */
@JsonDeserialize(builder = AvalancheReportElevation.Builder.class)
public class AvalancheReportElevation {

    public static final class Builder {

        /**
         * @see AvalancheReportElevation#getBegin()
         */
        private Integer begin = null;

        /**
         * @see AvalancheReportElevation#getEnd()
         */
        private Integer end = null;

        public Builder() {
        }

        /**
         * Creates a builder pre-filled with the given instance's values.
         */
        public Builder(final AvalancheReportElevation elevation) {
            this.begin = elevation.begin;
            this.end = elevation.end;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("begin")
        public Builder begin(final Integer begin) {
            this.begin = begin;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("end")
        public Builder end(final Integer end) {
            this.end = end;
            return this;
        }

        /**
         * Returns a new instance of {@link AvalancheReportElevation}.
         */
        public AvalancheReportElevation build() {
            // Builds without any range or null check. A missing "begin" or "end" in JSON simply
            // stays null.
            return new AvalancheReportElevation(this);
        }

    }

    /**
     * Lower limit
     */
    private final Integer begin;

    /**
     * Upper limit
     */
    private final Integer end;

    /**
     * Lower limit
     */
    public Integer getBegin() {
        return begin;
    }

    /**
     * Upper limit
     */
    public Integer getEnd() {
        return end;
    }

    /**
     * Returns a new {@link AvalancheReportElevation.Builder} pre-filled with this
     * instance's values.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Internal constructor.
     */
    private AvalancheReportElevation(final Builder builder) {
        // Plain value copy. Integer is immutable, so the builder and the instance can share the
        // values.
        this.begin = builder.begin;
        this.end = builder.end;
    }

    /**
     * Creates a new {@link AvalancheReportElevation.Builder} instance.
     */
    public static AvalancheReportElevation.Builder builder() {
        return new AvalancheReportElevation.Builder();
    }

}
