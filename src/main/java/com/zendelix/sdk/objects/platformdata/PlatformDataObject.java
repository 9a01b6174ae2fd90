/*
 * Represents a titled item that also carries whatever IdObject holds. Its Builder extends
 * IdObject.BaseBuilder, so the inherited fields and the title are set on one builder before
 * build(). Jackson uses that builder for JSON input and maps "title" here. Validity needs both the
 * inherited check and a non-null title.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A platform data object.
 */
@JsonDeserialize(builder = PlatformDataObject.Builder.class)
public class PlatformDataObject
    extends IdObject
{
    private final String mTitle;

    private PlatformDataObject(Builder builder)
    {
        // The superclass reads its own fields from the same builder, so they are taken from
        // whatever was set on it before build().
        super(builder);

        mTitle = builder.mTitle;
    }

    public static Builder builder()
    {
        return new Builder();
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
        return super.isValid() && mTitle != null;
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * A builder for {@link PlatformDataObject} objects.
     *
     * @see PlatformDataObject#newBuilder()
     */
    public static final class Builder
        extends IdObject.BaseBuilder<Builder, PlatformDataObject>
    {
        private String mTitle;

        public Builder()
        {
        }

        public Builder(PlatformDataObject platformDataObject)
        {
            super(platformDataObject);

            mTitle = platformDataObject.mTitle;
        }

        @Override
        public PlatformDataObject build()
        {
            return new PlatformDataObject(this);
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

        @Override
        public Builder self()
        {
            // Lets the generic base builder hand back this concrete Builder type.
            return this;
        }

    }
}
