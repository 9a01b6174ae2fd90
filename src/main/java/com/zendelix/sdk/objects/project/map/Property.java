/*
 * Holds one map property as a key/value pair, where the key is taken from whichever JSON field
 * name carried the value. Jackson builds instances through Builder: each field-named setter
 * records both the matching Key constant and the string value. build() then passes the builder to
 * the private constructor, which reads the two fields back through the static extract helpers.
 * newBuilder() goes the other way, filling a Builder from an existing Property so it can be
 * changed and built again.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A map property made of a known key and a value.
 */
@JsonDeserialize(builder = Property.Builder.class)
@SuppressWarnings("unused")
public class Property
{
    /**
     * Null when the Property was built from a Builder on which no setter was called.
     */
    private final Key mKey;
    private final String mValue;

    /**
     * Helper enum for known property keys.
     */
    public enum Key
    {
        @JsonProperty("key")
        KEY("key"),

        @JsonProperty("world")
        WORLD("world"),
        @JsonProperty("alps")
        ALPS("alps"),

        @JsonProperty("meta-world")
        META_WORLD("meta-world"),
        @JsonProperty("meta-alps")
        META_ALPS("meta-alps"),

        @JsonProperty("location")
        LOCATION("location"),

        @JsonProperty("now")
        NOW("now"),

        @JsonProperty("forecast24")
        FORECAST_24("forecast24"),
        @JsonProperty("forecast48")
        FORECAST_48("forecast48"),

        @JsonProperty("location24")
        LOCATION_24("location24"),

        @JsonProperty("location48")
        LOCATION_48("location48"),

        UNDEFINED("undefined");

        /**
         * Holds the same string as the constant's JSON name; being public and final, callers read
         * it directly.
         */
        public final String mRawValue;

        Key(String rawValue)
        {
            this.mRawValue = rawValue;
        }
    }

    /**
     * Helper class for de-serialization.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Builder
    {
        /**
         * Only one key/value pair is kept, because every setter overwrites both fields. If the
         * input carries several known fields, the one Jackson applies last decides the result:
         * {"now":"a","forecast24":"b"} applied in that order yields FORECAST_24 with value "b".
         */
        private Key mKey;
        private String mValue;

        public Builder() {}

        /**
         * Used by newBuilder() to copy both fields of an existing Property.
         */
        public Builder(Property property)
        {
            mKey = extractKey(property);
            mValue = extractValue(property);
        }

        // Helper, because it is not accessible from outside
        private static Key extractKey(Property property)
        {
            // The Property overloads serve the copying constructor, while the Builder overloads
            // are read by the private Property constructor.
            return property.mKey;
        }

        // Helper, because it is not accessible from outside
        private static String extractValue(Property property)
        {
            return property.mValue;
        }

        // Helper, because it is not accessible from outside
        private static Key extractKey(Property.Builder builder)
        {
            return builder.mKey;
        }

        // Helper, because it is not accessible from outside
        private static String extractValue(Property.Builder builder)
        {
            return builder.mValue;
        }

        /**
         * Each setter below pairs one JSON field name with its Key constant and returns this so
         * calls can be chained.
         */
        @JsonProperty("key")
        public Builder key(String value)
        {
            mKey = Key.KEY;
            this.mValue = value;
            return this;
        }

        @JsonProperty("world")
        public Builder world(String value)
        {
            mKey = Key.WORLD;
            this.mValue = value;
            return this;
        }

        @JsonProperty("alps")
        public Builder alps(String value)
        {
            mKey = Key.ALPS;
            this.mValue = value;
            return this;
        }

        @JsonProperty("meta-world")
        public Builder metaWorld(String value)
        {
            mKey = Key.META_WORLD;
            this.mValue = value;
            return this;
        }

        @JsonProperty("meta-alps")
        public Builder metaAlps(String value)
        {
            mKey = Key.META_ALPS;
            this.mValue = value;
            return this;
        }

        @JsonProperty("location")
        public Builder location(String value)
        {
            mKey = Key.LOCATION;
            this.mValue = value;
            return this;
        }

        @JsonProperty("now")
        public Builder now(String value)
        {
            mKey = Key.NOW;
            this.mValue = value;
            return this;
        }

        @JsonProperty("forecast24")
        public Builder forecast24(String value)
        {
            mKey = Key.FORECAST_24;
            this.mValue = value;
            return this;
        }

        @JsonProperty("forecast48")
        public Builder forecast48(String value)
        {
            mKey = Key.FORECAST_48;
            this.mValue = value;
            return this;
        }

        @JsonProperty("location24")
        public Builder location24(String value)
        {
            mKey = Key.LOCATION_24;
            this.mValue = value;
            return this;
        }

        @JsonProperty("location48")
        public Builder location48(String value)
        {
            mKey = Key.LOCATION_48;
            this.mValue = value;
            return this;
        }

        /**
         * Creates a new Property on each call, so later setter calls on the same builder do not
         * change Properties already built.
         */
        public Property build()
        {
            return new Property(this);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    private Property(Builder builder)
    {
        this.mKey = Builder.extractKey(builder);
        this.mValue = Builder.extractValue(builder);
    }

    public Key getKey()
    {
        return mKey;
    }

    public String getValue()
    {
        return mValue;
    }

    /**
     * The returned builder starts with this key and value; calling any setter on it replaces both.
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }
}
