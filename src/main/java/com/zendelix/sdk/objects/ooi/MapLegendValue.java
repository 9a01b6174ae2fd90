/*
 * Holds one row of a legend block: a color, an optional min/max range, an optional title and a
 * tick flag. Jackson builds it through the nested Builder from the keys "color", "min", "max",
 * "title" and "tick". The private constructor pulls the fields through the builder's extract
 * helpers, and newBuilder() goes the other way to make modified copies. isValid() needs only the
 * color, and nothing here relates min to max.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = MapLegendValue.Builder.class)
public class MapLegendValue implements Validatable {

    private final String mColor;
    /**
     * Boxed Double, so a missing bound stays null and is told apart from 0.0; the NON_NULL
     * annotations on the getters then leave the key out when serializing.
     */
    private final Double mMin;
    private final Double mMax;
    private final String mTitle;
    /**
     * Primitive boolean, so a JSON object without "tick" gives false.
     */
    private final boolean mTick;

    private MapLegendValue(Builder builder) {
        mColor = Builder.extractColor(builder);
        mMin = Builder.extractMin(builder);
        mMax = Builder.extractMax(builder);
        mTitle = Builder.extractTitle(builder);
        mTick = Builder.extractTick(builder);
    }

    /**
     * The color code
     */
    public String getColor() {
        return mColor;
    }

    /**
     * Minimum value
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMin() {
        return mMin;
    }

    /**
     * Maximum value
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMax() {
        return mMax;
    }

    /**
     * Optional title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Tick flag
     */
    @JsonProperty("tick")
    public boolean isTick() {
        return mTick;
    }

    /**
     * Only the color is required: a value with a color set and no bounds, no title and tick false
     * is valid.
     */
    @Override
    public boolean isValid() {
        return mColor != null;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractColor(MapLegendValue object) {
        return object.mColor;
    }

    /**
     * An "extract" method with package protection.
     */
    static Double extractMin(MapLegendValue object) {
        return object.mMin;
    }

    /**
     * An "extract" method with package protection.
     */
    static Double extractMax(MapLegendValue object) {
        return object.mMax;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractTitle(MapLegendValue object) {
        return object.mTitle;
    }

    /**
     * An "extract" method with package protection.
     */
    static boolean extractTick(MapLegendValue object) {
        return object.mTick;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mColor;
        private Double mMin;
        private Double mMax;
        private String mTitle;
        private boolean mTick;

        public Builder() {}

        public Builder(MapLegendValue object) {
            mColor = MapLegendValue.extractColor(object);
            mMin = MapLegendValue.extractMin(object);
            mMax = MapLegendValue.extractMax(object);
            mTitle = MapLegendValue.extractTitle(object);
            mTick = MapLegendValue.extractTick(object);
        }

        @JsonProperty("color")
        public Builder color(String color) {
            mColor = color;
            return this;
        }

        /**
         * Takes a boxed Double, so a JSON null or an absent key leaves the bound null rather than
         * 0.0.
         */
        @JsonProperty("min")
        public Builder min(Double min) {
            mMin = min;
            return this;
        }

        @JsonProperty("max")
        public Builder max(Double max) {
            mMax = max;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("tick")
        public Builder tick(boolean tick) {
            mTick = tick;
            return this;
        }

        public MapLegendValue build() {
            return new MapLegendValue(this);
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractColor(Builder object) {
            return object.mColor;
        }

        /**
         * An "extract" method with package protection.
         */
        static Double extractMin(Builder object) {
            return object.mMin;
        }

        /**
         * An "extract" method with package protection.
         */
        static Double extractMax(Builder object) {
            return object.mMax;
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractTitle(Builder object) {
            return object.mTitle;
        }

        /**
         * An "extract" method with package protection.
         */
        static boolean extractTick(Builder object) {
            return object.mTick;
        }
    }
}
