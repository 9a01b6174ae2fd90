/*
 * Carries the three tooltip strings of a legend block, "from", "to" and "fromto". Jackson reads
 * them through the nested Builder, and newBuilder() copies them back into a Builder. The private
 * constructor takes each field through the builder's extract helpers, and isValid() requires all
 * three to be present.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = MapLegendTooltip.Builder.class)
public class MapLegendTooltip implements Validatable {

    private final String mFrom;
    private final String mTo;
    private final String mFromTo;

    private MapLegendTooltip(Builder builder) {
        mFrom = Builder.extractFrom(builder);
        mTo = Builder.extractTo(builder);
        mFromTo = Builder.extractFromTo(builder);
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    /**
     * Without this annotation Jackson would name the serialized property after the getter,
     * "fromTo". The explicit name keeps the output matching the "fromto" key that Builder.fromTo
     * reads, so a serialized tooltip can be read back.
     */
    @JsonProperty("fromto")
    public String getFromTo() {
        return mFromTo;
    }

    /**
     * Only null is tested, so an empty string in any of the three fields still passes.
     */
    @Override
    public boolean isValid() {
        return mFrom != null && mTo != null && mFromTo != null;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractFrom(MapLegendTooltip object) {
        return object.mFrom;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractTo(MapLegendTooltip object) {
        return object.mTo;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractFromTo(MapLegendTooltip object) {
        return object.mFromTo;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mFrom;
        private String mTo;
        private String mFromTo;

        public Builder() {}

        /**
         * Copies the three strings from an existing tooltip; strings are immutable, so the new
         * builder can change its fields without affecting the source.
         */
        public Builder(MapLegendTooltip object) {
            mFrom = MapLegendTooltip.extractFrom(object);
            mTo = MapLegendTooltip.extractTo(object);
            mFromTo = MapLegendTooltip.extractFromTo(object);
        }

        @JsonProperty("from")
        public Builder from(String from) {
            mFrom = from;
            return this;
        }

        @JsonProperty("to")
        public Builder to(String to) {
            mTo = to;
            return this;
        }

        @JsonProperty("fromto")
        public Builder fromTo(String fromTo) {
            mFromTo = fromTo;
            return this;
        }

        public MapLegendTooltip build() {
            return new MapLegendTooltip(this);
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractFrom(Builder object) {
            return object.mFrom;
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractTo(Builder object) {
            return object.mTo;
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractFromTo(Builder object) {
            return object.mFromTo;
        }
    }
}
