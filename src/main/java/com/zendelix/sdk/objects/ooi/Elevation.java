package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Deserialized through the Builder; any missing integer key leaves that value at 0 rather than
 * marking it absent.
 */
@JsonDeserialize(builder = Elevation.Builder.class)
public class Elevation {

    /**
     * Primitive ints cannot tell "zero" from "not provided", so a 0 ascent or altitude may just
     * mean the key was missing.
     */
    private final int mAscent;
    private final int mDescent;
    private final int mMinAltitude;
    private final int mMaxAltitude;
    /**
     * Filled from the JSON key "image", not "imageId".
     */
    private final String mImageId;
    /**
     * May be null when the JSON has no elevationProfile entry.
     */
    private final ElevationProfile mElevationProfile;

    private Elevation(Builder builder) {
        mAscent = builder.mAscent;
        mDescent = builder.mDescent;
        mMinAltitude = builder.mMinAltitude;
        mMaxAltitude = builder.mMaxAltitude;
        mImageId = builder.mImageId;
        mElevationProfile = builder.mElevationProfile;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get the ascended elevation.
     */
    public int getAscent() {
        return mAscent;
    }

    /**
     * Get the descended elevation.
     */
    public int getDescent() {
        return mDescent;
    }

    /**
     * Get the minimum altitude.
     */
    public int getMinAltitude() {
        return mMinAltitude;
    }

    /**
     * Get the maximum altitude.
     */
    public int getMaxAltitude() {
        return mMaxAltitude;
    }

    /**
     * Returns a reference to an image asset.
     */
    public String getImageId() {
        return mImageId;
    }

    /**
     * Get the {@link ElevationProfile} data.
     */
    public ElevationProfile getElevationProfile() {
        return mElevationProfile;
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

        public Builder(Elevation elevation) {
            mAscent = elevation.mAscent;
            mDescent = elevation.mDescent;
            mMinAltitude = elevation.mMinAltitude;
            mMaxAltitude = elevation.mMaxAltitude;
            mImageId = elevation.mImageId;
            mElevationProfile = elevation.mElevationProfile;
        }

        private int mAscent;
        private int mDescent;
        private int mMinAltitude;
        private int mMaxAltitude;
        private String mImageId;
        private ElevationProfile mElevationProfile;

        /**
         * Set the ascended elevation.
         */
        @JsonProperty("ascent")
        public Builder ascent(int ascent) {
            this.mAscent = ascent;
            return this;
        }

        /**
         * Set the descended elevation.
         */
        @JsonProperty("descent")
        public Builder descent(int descent) {
            this.mDescent = descent;
            return this;
        }

        /**
         * Set the minimum altitude.
         */
        @JsonProperty("minAltitude")
        public Builder minAltitude(int minAltitude) {
            this.mMinAltitude = minAltitude;
            return this;
        }

        /**
         * Set the maximum altitude.
         */
        @JsonProperty("maxAltitude")
        public Builder maxAltitude(int maxAltitude) {
            this.mMaxAltitude = maxAltitude;
            return this;
        }

        /**
         * Set the reference to an image asset.
         */
        @JsonProperty("image")
        public Builder imageId(String imageId) {
            this.mImageId = imageId;
            return this;
        }

        /**
         * Set the {@link ElevationProfile} data.
         */
        @JsonProperty("elevationProfile")
        public Builder elevationProfile(ElevationProfile elevationProfile) {
            this.mElevationProfile = elevationProfile;
            return this;
        }

        /**
         * Returns an object with the values of this builder.
         */
        public Elevation build() {
            return new Elevation(this);
        }
    }
}
