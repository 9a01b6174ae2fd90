/*
 * Pairs a subscription name with a display title in an immutable object that Jackson fills through
 * the nested Builder from "name" and "title" keys. Both fields are required, and isValid() fails
 * if either is null. newBuilder() and the public copy constructor start a builder from an existing
 * subscription. A variant can then be made by overriding one field and calling build(), and the
 * original stays unchanged because its fields are final.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A platform data subscription.
 */
@JsonDeserialize(builder = PlatformDataSubscription.Builder.class)
public class PlatformDataSubscription
    implements Validatable
{
    private final String mName;
    private final String mTitle;

    private PlatformDataSubscription(Builder builder)
    {
        mName = builder.mName;
        mTitle = builder.mTitle;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * The name.
     *
     * @return The name
     */
    public String getName()
    {
        return mName;
    }

    /**
     * The title.
     *
     * @return The title
     */
    public String getTitle()
    {
        return mTitle;
    }

    @Override
    public boolean isValid()
    {
        // For example, a set name with a null title gives false, and setting both gives true.
        return mName != null &&
            mTitle != null;
    }

    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * A builder for {@link PlatformDataSubscription} objects.
     *
     * @see PlatformDataSubscription#newBuilder()
     */
    public static final class Builder
    {
        private String mName;
        private String mTitle;

        public Builder()
        {
        }

        /**
         * Copies both fields, so calling build() straight away yields a separate subscription with
         * the same name and title.
         */
        public Builder(PlatformDataSubscription platformDataSubscription)
        {
            mName = platformDataSubscription.mName;
            mTitle = platformDataSubscription.mTitle;
        }

        public PlatformDataSubscription build()
        {
            return new PlatformDataSubscription(this);
        }

        /**
         * The name.
         *
         * @param name The name
         *
         * @return The builder
         */
        @JsonProperty("name")
        public Builder name(String name)
        {
            // Setters overwrite any earlier value, so the last call before build() wins.
            this.mName = name;
            return this;
        }

        /**
         * The title.
         *
         * @param title The title
         *
         * @return The builder
         */
        @JsonProperty("title")
        public Builder title(String title)
        {
            this.mTitle = title;
            return this;
        }

    }
}
