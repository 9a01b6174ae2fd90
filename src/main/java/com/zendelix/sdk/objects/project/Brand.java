package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A brand element
 */
@JsonDeserialize(builder = Brand.Builder.class)
public class Brand
        implements Validatable
{
    /**
     * Both fields are final and set only from a builder, so a Brand never changes once built; use
     * newBuilder() to derive a changed copy.
     */
    private final String mName;
    private final String mIconUrl;

    /**
     * Copies the builder's values as they stand at build time, so later calls on the same builder
     * do not alter this instance.
     */
    private Brand(Builder builder)
    {
        this.mName = builder.mName;
        this.mIconUrl = builder.mIconUrl;
    }

    // --------------------------------------------------------------------------------
    // Getters

    /**
     * The brand name
     *
     * @return The brand name
     */
    public String getName()
    {
        return mName;
    }

    /**
     * The brand icon url
     *
     * @return The brand icon url
     */
    public String getIconUrl()
    {
        return mIconUrl;
    }

    // --------------------------------------------------------------------------------
    // Implemented interfaces: Validatable

    /**
     * Performs a plain validation without any network requests.
     *
     * @return {@code true} if the minimum requirements are met
     */
    @Override
    public boolean isValid()
    {
        // A brand counts as valid only when both name and icon url are present; either one being
        // null makes it invalid.
        return mName != null
                && mIconUrl != null;
    }

    // --------------------------------------------------------------------------------
    // Builder

    /**
     * Create a new builder instance for this instance. The new builder is initialized
     * with this instances values.
     *
     * @return A new builder instance initialized with this instances values
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Create a new builder instance
     *
     * @return A new builder instance
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Jackson builds Brand through this builder, mapping the JSON keys "name" and "iconUrl" onto
     * the setters below.
     */
    public static final class Builder
    {
        private String mName;
        private String mIconUrl;

        public Builder()
        {
        }

        /**
         * Starts from the values of an existing Brand so callers can change one field and build a
         * new instance.
         */
        public Builder(Brand other)
        {
            this.mName = other.mName;
            this.mIconUrl = other.mIconUrl;
        }

        /**
         * Sets the {@link Brand}'s name
         *
         * @param name The name of the brand
         * @return The same {@link Builder} instance
         */
        @JsonProperty("name")
        public Builder name(String name)
        {
            this.mName = name;
            return this;
        }

        /**
         * Sets the icon url of the {@link Brand}
         *
         * @param iconUrl The icon url of the brand
         * @return The same {@link Builder} instance
         */
        @JsonProperty("iconUrl")
        public Builder iconUrl(String iconUrl)
        {
            this.mIconUrl = iconUrl;
            return this;
        }

        /**
         * {@link Builder#build()}
         *
         * @return A new immutable {@link Brand}
         */
        public Brand build()
        {
            return new Brand(this);
        }
    }
}
