package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A ContentType element
 */
@JsonDeserialize(builder = ContentType.Builder.class)
public class ContentType
        implements Validatable
{
    private final String mTitle;
    /**
     * The name is an OoiType rather than free text, so only the values that enum defines can be
     * deserialized.
     */
    private final OoiType mName;

    private ContentType(Builder builder)
    {
        this.mTitle = builder.mTitle;
        this.mName = builder.mName;
    }

    // --------------------------------------------------------------------------------
    // Getters

    /**
     * The ContentType title
     *
     * @return The ContentType title
     */
    public String getTitle()
    {
        return mTitle;
    }

    /**
     * The ContentType name
     *
     * @return The ContentType name
     */
    public OoiType getName()
    {
        return mName;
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
        // Valid only when both title and name are present.
        return mTitle != null
                && mName != null;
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
     * Unlike the other builders here this class is not final, so it can be subclassed.
     */
    public static class Builder
    {
        private String mTitle;
        private OoiType mName;

        public Builder()
        {
        }

        /**
         * Starts from an existing ContentType so one field can be changed before building a new
         * instance.
         */
        public Builder(ContentType other)
        {
            this.mTitle = other.mTitle;
            this.mName = other.mName;
        }

        /**
         * Sets the {@link ContentType}'s title
         *
         * @param title The title of the ContentType
         * @return The same {@link Builder} instance
         */
        @JsonProperty("title")
        public Builder title(String title)
        {
            this.mTitle = title;
            return this;
        }

        /**
         * Sets the name of the {@link ContentType}
         *
         * @param name The name of the ContentType
         * @return The same {@link Builder} instance
         */
        @JsonProperty("name")
        public Builder name(OoiType name)
        {
            this.mName = name;
            return this;
        }

        /**
         * {@link Builder#build()}
         *
         * @return A new immutable {@link ContentType}
         */
        public ContentType build()
        {
            return new ContentType(this);
        }
    }
}
