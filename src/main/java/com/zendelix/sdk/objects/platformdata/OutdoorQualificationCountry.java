package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * An outdoor qualification country.
 */
@JsonDeserialize(builder = OutdoorQualificationCountry.Builder.class)
public class OutdoorQualificationCountry
{
    private final String mTitle;
    /**
     * Keeps the caller's list reference, so later changes to that list show up in this object.
     */
    private final List<OutdoorQualificationGroup> mSubTypes;

    private OutdoorQualificationCountry(Builder builder)
    {
        mTitle = builder.mTitle;
        // The list is shared with the builder rather than copied, unlike the lists in
        // TrackStatsCategory and ValueHelpText.
        mSubTypes = builder.mSubTypes;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * The groups of outdoor qualification subtypes.
     *
     * @return The groups of outdoor qualification subtypes
     */
    public List<OutdoorQualificationGroup> getSubTypes()
    {
        // May return null when no subtypes were set, because this class has no isValid check.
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
     * A builder for {@link OutdoorQualificationCountry} objects.
     *
     * @see OutdoorQualificationCountry#newBuilder()
     */
    public static final class Builder
    {
        private String mTitle;
        private List<OutdoorQualificationGroup> mSubTypes;

        private Builder()
        {
        }

        private Builder(OutdoorQualificationCountry outdoorQualificationCountry)
        {
            mTitle = outdoorQualificationCountry.mTitle;
            // Shares the same list instance with the source object, so changes through either side
            // are seen by both.
            mSubTypes = outdoorQualificationCountry.mSubTypes;
        }

        /**
         * Builds with whatever was set; a missing title or subtypes stays null.
         */
        public OutdoorQualificationCountry build()
        {
            return new OutdoorQualificationCountry(this);
        }

        /**
         * The groups of outdoor qualification subtypes.
         *
         * @param subTypes The groups of outdoor qualification subtypes
         *
         * @return The builder
         */
        @JsonProperty("subTypes")
        public Builder subTypes(List<OutdoorQualificationGroup> subTypes)
        {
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
