/*
 * Holds the list of elevation profile modes, created through its Builder, which Jackson also uses
 * to read the "modes" property. The constructor and the copying builder both pass the list through
 * CollectionUtils.safeCopy, while the modes setter keeps the caller's list as given until build
 * runs.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = ElevationProfile.Builder.class)
public class ElevationProfile {

    private final List<ElevationProfileMode> mModes;

    private ElevationProfile(Builder builder) {
        mModes = CollectionUtils.safeCopy(builder.mModes);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<ElevationProfileMode> getModes() {
        return mModes;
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

        public Builder(ElevationProfile profile) {
            // Starting from safeCopy output keeps this builder's list separate from the profile's
            // own field reference.
            mModes = CollectionUtils.safeCopy(profile.mModes);
        }

        private List<ElevationProfileMode> mModes;

        /**
         * Set the list of {@link ElevationProfileMode} objects.
         */
        @JsonProperty("modes")
        public Builder modes(List<ElevationProfileMode> modes) {
            // Stored as given; the safeCopy happens later in build, through the private
            // constructor.
            this.mModes = modes;
            return this;
        }

        /**
         * Returns an object with the values of this builder.
         */
        public ElevationProfile build() {
            return new ElevationProfile(this);
        }
    }
}
