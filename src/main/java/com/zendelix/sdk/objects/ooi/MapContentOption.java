/*
 * Holds an immutable name, value and Category triple that Jackson reads from JSON through the
 * nested Builder, and that code can also start from to make altered copies. The Builder setters
 * are bound to the JSON keys "category", "name" and "value", and Jackson calls build() once the
 * present keys are set. The private constructor then pulls each field out of the builder through
 * the package-level extract helpers. newBuilder() runs the reverse path, seeding a Builder from an
 * existing instance; the fields are final, so the original keeps its values.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;

/**
 * A {@link Category} with an optional name or value.
 */
@JsonDeserialize(builder = MapContentOption.Builder.class)
public class MapContentOption {

    public static final String RECOMMENDS_NAME = "recommends";

    private final String mName;
    private final String mValue;
    private final Category mCategory;

    /**
     * Nothing here checks the builder, so any field may be null; a JSON object without "value",
     * for example, yields a getValue() of null.
     */
    private MapContentOption(Builder builder) {
        mName = Builder.extractName(builder);
        mValue = Builder.extractValue(builder);
        mCategory = Builder.extractCategory(builder);
    }

    public Category getCategory() {
        return mCategory;
    }

    /**
     * Name
     */
    public String getName() {
        return mName;
    }

    /**
     * Value
     */
    public String getValue() {
        return mValue;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractName(MapContentOption object) {
        return object.mName;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractValue(MapContentOption object) {
        return object.mValue;
    }

    /**
     * An "extract" method with package protection.
     */
    static Category extractCategory(MapContentOption object) {
        return object.mCategory;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mName;
        private String mValue;
        private Category mCategory;

        public Builder() {}

        /**
         * Copies the three references as they are, so the Category object is shared between the
         * source and every instance later built from this builder.
         */
        public Builder(MapContentOption object) {
            mName = MapContentOption.extractName(object);
            mValue = MapContentOption.extractValue(object);
            mCategory = MapContentOption.extractCategory(object);
        }

        /**
         * Each setter returns this so calls chain, and a second call to the same setter overwrites
         * the first.
         */
        @JsonProperty("category")
        public Builder category(Category category) {
            mCategory = category;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("value")
        public Builder value(String value) {
            mValue = value;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current fields, so one builder can
         * produce several options.
         */
        public MapContentOption build() {
            return new MapContentOption(this);
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractName(Builder object) {
            return object.mName;
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractValue(Builder object) {
            return object.mValue;
        }

        /**
         * An "extract" method with package protection.
         */
        static Category extractCategory(Builder object) {
            return object.mCategory;
        }
    }
}
