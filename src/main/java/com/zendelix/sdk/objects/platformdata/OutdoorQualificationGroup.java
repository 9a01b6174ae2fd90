/*
 * Groups platform data objects under a title. Jackson builds it through the nested Builder from
 * "title" and "subTypes" keys, or code builds it by hand via builder(). The list reference passed
 * to subTypes() is stored as is, so the builder, the built group and any builder made by
 * newBuilder() share one list object. No validity check is defined here.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * An outdoor qualification group.
 */
@JsonDeserialize(builder = OutdoorQualificationGroup.Builder.class)
public class OutdoorQualificationGroup
{
    private final String mTitle;
    private final List<PlatformDataObject> mSubTypes;

    private OutdoorQualificationGroup(Builder builder)
    {
        mTitle = builder.mTitle;
        // No copy is taken, so later changes to the list passed in show through getSubTypes().
        mSubTypes = builder.mSubTypes;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * The subtypes.
     *
     * @return The subtypes
     */
    public List<PlatformDataObject> getSubTypes()
    {
        return mSubTypes;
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

    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * A builder for {@link OutdoorQualificationGroup} objects.
     *
     * @see OutdoorQualificationGroup#newBuilder()
     */
    public static final class Builder
    {
        private String mTitle;
        private List<PlatformDataObject> mSubTypes;

        private Builder()
        {
        }

        private Builder(OutdoorQualificationGroup outdoorQualificationGroup)
        {
            mTitle = outdoorQualificationGroup.mTitle;
            // Copies the reference, not the list, so edits made to this builder's list also reach
            // the original group.
            mSubTypes = outdoorQualificationGroup.mSubTypes;
        }

        public OutdoorQualificationGroup build()
        {
            return new OutdoorQualificationGroup(this);
        }

        /**
         * The subtypes.
         *
         * @param subTypes The subtypes
         *
         * @return The builder
         */
        @JsonProperty("subTypes")
        public Builder subTypes(List<PlatformDataObject> subTypes)
        {
            // Null is accepted and yields a group whose getSubTypes() returns null.
            this.mSubTypes = subTypes;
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
