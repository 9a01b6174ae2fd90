/*
 * Holds a single title for an elevation profile mode config's tooltip, created through its
 * Builder, which Jackson also uses to read the "title" property. Validity is reported by isValid
 * rather than checked when building.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = ElevationProfileModeConfigTooltip.Builder.class)
public class ElevationProfileModeConfigTooltip implements Validatable {

    private final String mTitle;

    private ElevationProfileModeConfigTooltip(Builder builder) {
        mTitle = builder.mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // The title is the only field, so it alone decides validity: JSON without "title" builds a
        // tooltip for which this returns false.
        return (mTitle != null);
    }

    /**
     * Returns a new builder with the values of this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder(ElevationProfileModeConfigTooltip tooltip) {
            // Copies the title so that newBuilder().title(other).build() gives a changed tooltip
            // while this one keeps its value.
            mTitle = tooltip.mTitle;
        }

        private String mTitle;

        /**
         * Set the tooltip's title.
         */
        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        /**
         * Returns an object with the values of this builder.
         */
        public ElevationProfileModeConfigTooltip build() {
            // No check is made here, so an untitled tooltip is built without error.
            return new ElevationProfileModeConfigTooltip(this);
        }
    }
}
