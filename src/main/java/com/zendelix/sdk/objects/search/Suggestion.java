/*
 * Base type for suggestions read from JSON: Jackson reads the "type" property, picks the subclass
 * registered under that name, and that subclass's builder fills the shared type, title and icon
 * through the setters here. Subclasses supply newBuilder, build and apply, and
 * SuggestionBaseBuilder's self() lets the inherited setters keep returning the concrete builder
 * type.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * With EXISTING_PROPERTY and visible=true, the "type" value both selects the subclass and is still
 * passed to the builder's type setter, so mType is set from the same JSON field.
 */
@JsonTypeInfo(
        defaultImpl = NoClass.class,
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        visible = true,
        property = "type")
@JsonSubTypes({
        // Seven raw names share OoiSuggestion, which tells them apart only by its type field;
        // every Type constant's raw value appears in this list, so a new constant needs an entry
        // here too.
        @JsonSubTypes.Type(value = OoiSuggestion.class, name = "tour"),
        @JsonSubTypes.Type(value = OoiSuggestion.class, name = "poi"),
        @JsonSubTypes.Type(value = OoiSuggestion.class, name = "gastro"),
        @JsonSubTypes.Type(value = OoiSuggestion.class, name = "region"),
        @JsonSubTypes.Type(value = OoiSuggestion.class, name = "lodging"),
        @JsonSubTypes.Type(value = OoiSuggestion.class, name = "skiresort"),
        @JsonSubTypes.Type(value = OoiSuggestion.class, name = "hut"),
        @JsonSubTypes.Type(value = CoordinateSuggestion.class, name = "coordinate"),
        @JsonSubTypes.Type(value = LocationSuggestion.class, name = "location"),
        @JsonSubTypes.Type(value = SearchSuggestion.class, name = "search"),
        @JsonSubTypes.Type(value = EnterCoordinatesSuggestion.class, name = "entercoordinates")
})
public abstract class Suggestion implements Validatable {

    /**
     * Defines all types of suggestions available.
     */
    public enum Type {
        @JsonProperty("tour")
        TOUR("tour"),

        @JsonProperty("poi")
        POI("poi"),

        @JsonProperty("gastro")
        GASTRONOMY("gastro"),

        @JsonProperty("region")
        REGION("region"),

        @JsonProperty("lodging")
        LODGING("lodging"),

        @JsonProperty("skiresort")
        SKIRESORT("skiresort"),

        @JsonProperty("hut")
        HUT("hut"),

        @JsonProperty("coordinate")
        COORDINATE("coordinate"),

        @JsonProperty("location")
        LOCATION("location"),

        @JsonProperty("search")
        SEARCH("search"),

        @JsonProperty("entercoordinates")
        ENTER_COORDINATES("entercoordinates");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Linear scan comparing raw values, so "gastro" returns GASTRONOMY; an unknown or null
         * string matches nothing and yields null instead of throwing.
         */
        public static Type from(String rawType) {
            for (Type type : values()) {
                if (type.mRawValue.equals(rawType)) {
                    return type;
                }
            }
            return null;
        }
    }

    private final Type mType;

    private final String mTitle;

    private final IconFontIcon mIcon;

    // Copies the builder's fields as they are, with no null checks, so a suggestion without a
    // title or type is only caught by isValid.
    public Suggestion(SuggestionBaseBuilder<?, ? extends Suggestion> builder) {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mIcon = builder.mIcon;
    }

    public IconFontIcon getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public Type getType() {
        return mType;
    }

    // Title and type are required; the icon may be null.
    @Override
    public boolean isValid() {
        return mTitle != null && mType != null;
    }

    public abstract SuggestionBaseBuilder<?, ? extends Suggestion> newBuilder();

    public abstract void apply(ISuggestionAction action);

    // T is the concrete builder type, so inherited setters can return it for chaining, and V is
    // the suggestion type that build() produces.
    public abstract static class SuggestionBaseBuilder<T extends SuggestionBaseBuilder<T, V>, V> {

        private Type mType;

        private String mTitle;

        private IconFontIcon mIcon;

        public SuggestionBaseBuilder() {
        }

        /**
         * Copies the three fields by reference from an existing suggestion, which is how subclass
         * copy constructors start an editable copy.
         */
        public SuggestionBaseBuilder(final Suggestion suggestion) {
            mType = suggestion.mType;
            mTitle = suggestion.mTitle;
            mIcon = suggestion.mIcon;
        }

        /**
         * Each subclass returns this; the setters below return whatever self() gives.
         */
        public abstract T self();

        /**
         * Sets the icon.
         *
         * @param icon a {@link IconFontIcon}.
         * @return the current Builder instance, for chaining.
         */
        @JsonProperty("icon")
        public T icon(IconFontIcon icon) {
            this.mIcon = icon;
            return self();
        }

        /**
         * Sets the title.
         *
         * @param title a {@link String}.
         * @return the current Builder instance, for chaining.
         */
        @JsonProperty("title")
        public T title(String title) {
            this.mTitle = title;
            return self();
        }

        /**
         * Sets the type.
         *
         * @param type a {@link Type}.
         * @return the current Builder instance, for chaining.
         */
        @JsonProperty("type")
        public T type(Type type) {
            this.mType = type;
            return self();
        }

        public abstract V build();

    }

}
