/*
 * Carries one legend row for a way type: its WayType, title, length and color, built immutably
 * through Builder or by Jackson from JSON. The length is held as a nullable Double, so an absent
 * value stays detectable, and isValid() demands that all four fields are present.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.edit.WayType;

@JsonDeserialize(builder = WaytypeLegendEntry.Builder.class)
public class WaytypeLegendEntry implements Validatable {

    private final WayType mType;
    private final String mTitle;
    /**
     * Boxed, so the builder can tell a missing length from 0.0; isValid() relies on that null.
     */
    private final Double mLength;
    private final String mColor;

    private WaytypeLegendEntry(Builder builder) {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mLength = builder.mLength;
        mColor = builder.mColor;
    }

    public String getColor() {
        return mColor;
    }

    /**
     * Unboxes mLength; with a null length this throws NullPointerException, so check isValid()
     * first.
     */
    public double getLength() {
        return mLength;
    }

    public String getTitle() {
        return mTitle;
    }

    public WayType getType() {
        return mType;
    }

    @Override
    public boolean isValid() {
        // Example: an entry built with type, title and color but no length returns false here.
        return mType != null && mTitle != null && mColor != null && mLength != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private WayType mType;
        private String mTitle;
        private Double mLength;
        private String mColor;

        public Builder() {}

        /**
         * Copies every field, including a possibly null Double, so an invalid entry stays invalid
         * after newBuilder().build().
         */
        public Builder(WaytypeLegendEntry original) {
            mType = original.mType;
            mTitle = original.mTitle;
            mLength = original.mLength;
            mColor = original.mColor;
        }

        @JsonProperty("type")
        public Builder type(WayType type) {
            mType = type;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("length")
        public Builder length(Double length) {
            mLength = length;
            return this;
        }

        @JsonProperty("color")
        public Builder color(String color) {
            mColor = color;
            return this;
        }

        public WaytypeLegendEntry build() {
            return new WaytypeLegendEntry(this);
        }

    }

}
