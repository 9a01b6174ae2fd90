package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A category marking with the possibilities to modify the category color.
 */
@JsonDeserialize(builder = Icon.Builder.class)
public class Icon implements Validatable {

    /**
     * Builder for {@link Icon} objects.
     */
    public static final class Builder {
        private String mUrl;

        private String mColor;

        private String mName;

        /**
         * Builds an empty new icon builder.
         */
        public Builder() {}

        /**
         * Convenience constructor to copy all properties from the given {@link Icon}.
         */
        public Builder(Icon icon) {
            // All fields are strings, so this copy shares no mutable state with the source icon.
            this.mUrl = icon.getUrl();
            this.mColor = icon.getColor();
            this.mName = icon.getName();
        }

        /**
         * Builds the icon.
         */
        public Icon build() {
            return new Icon(this);
        }

        /**
         * @see Icon#getColor()
         */
        @JsonProperty("color")
        public Builder color(String color) {
            mColor = color;
            return this;
        }

        /**
         * @see Icon#getName()
         */
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        /**
         * @see Icon#getUrl()
         */
        @JsonProperty("url")
        public Builder url(String url) {
            mUrl = url;
            return this;
        }
    }

    private final String mUrl;

    private final String mColor;

    private final String mName;

    /**
     * Convenience constructor to copy all properties from the given builder.
     */
    private Icon(Builder builder) {
        mUrl = builder.mUrl;
        mColor = builder.mColor;
        mName = builder.mName;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The color code for the icon.
     *
     * @return optional
     */
    public String getColor() {
        return mColor;
    }

    /**
     * Returns the unique id, which is the icon url.
     */
    @JsonIgnore
    public String getId() {
        // The id and the url are the same value, so two icons with the same url share an id.
        return mUrl;
    }

    /**
     * The name for the small icon
     *
     * @return optional
     */
    public String getName() {
        return mName;
    }

    /**
     * The download url for an image file.
     */
    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean isValid() {
        // Only the url is required; the color and the name may be null.
        return mUrl != null;
    }

    /**
     * Returns a new builder with the current values of this instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }
}
