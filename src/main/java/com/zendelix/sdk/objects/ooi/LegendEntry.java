/*
 * Describes one legend entry made of a way type, a title, a length and a color, built through the
 * nested Builder that Jackson fills from the type, title, length and color keys. The entry is
 * immutable, and newBuilder() copies its four values into a fresh builder for edits. isValid(),
 * from Validatable, reports whether all four were supplied, and getLength() unboxes the stored
 * length, so callers should check isValid() before reading it.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.edit.WayType;

/**
 * A legend entry made of a way type, title, length and color.
 */
@JsonDeserialize(builder = LegendEntry.Builder.class)
public class LegendEntry implements Validatable {
    private final WayType mType;
    private final String mTitle;
    /**
     * Kept as a boxed Double so a missing length stays null and isValid() can tell it apart from
     * 0.0.
     */
    private final Double mLength;
    private final String mColor;

    public static final class Builder {
        private WayType mType;
        private String mTitle;
        private Double mLength;
        private String mColor;

        public Builder() {
        }

        public Builder(LegendEntry legendEntry) {
            mType = extractType(legendEntry);
            mTitle = extractTitle(legendEntry);
            mLength = extractLength(legendEntry);
            mColor = extractColor(legendEntry);
        }

        @JsonProperty("type")
        public Builder type(WayType type) {
            this.mType = type;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        @JsonProperty("length")
        public Builder length(Double length) {
            this.mLength = length;
            return this;
        }

        @JsonProperty("color")
        public Builder color(String color) {
            this.mColor = color;
            return this;
        }

        public LegendEntry build() {
            return new LegendEntry(this);
        }
    }

    private LegendEntry(Builder builder) {
        mType = extractType(builder);
        mTitle = extractTitle(builder);
        mLength = extractLength(builder);
        mColor = extractColor(builder);
    }

    public WayType getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Unboxes mLength to a primitive double; when no length was set, unboxing the null throws a
     * NullPointerException, so an entry that fails isValid() should not be asked for its length.
     */
    public double getLength() {
        return mLength;
    }

    public String getColor() {
        return mColor;
    }

    /**
     * True only when type, title, color and length are all non-null; an empty title or a length of
     * 0.0 still counts as valid.
     */
    @Override
    public boolean isValid() {
        return mType != null
                && mTitle != null
                && mColor != null
                && mLength != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    private static WayType extractType(Builder builder) {
        return builder.mType;
    }

    private static WayType extractType(LegendEntry object) {
        return object.mType;
    }

    private static String extractTitle(Builder builder) {
        return builder.mTitle;
    }

    private static String extractTitle(LegendEntry object) {
        return object.mTitle;
    }

    private static Double extractLength(Builder builder) {
        return builder.mLength;
    }

    private static Double extractLength(LegendEntry object) {
        return object.mLength;
    }

    private static String extractColor(Builder builder) {
        return builder.mColor;
    }

    private static String extractColor(LegendEntry object) {
        return object.mColor;
    }

    public static Builder builder() {
        return new Builder();
    }
}
