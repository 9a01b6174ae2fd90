package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A configuration entry for one elevation profile mode.
 */
@JsonDeserialize(builder = ElevationProfileModeConfigValue.Builder.class)
public class ElevationProfileModeConfigValue {

    /**
     * The mode which used for this visualization entry.
     */
    private final String mName;

    /**
     * A short description of the mode.
     */
    private final String mTitle;

    /**
     * A color which is assigned to this mode.
     */
    private final String mColor;

    /**
     * The maximum value for the mode area.
     */
    private final Double mMax;

    /**
     * The minimum value for the mode area.
     */
    private final Double mMin;

    /**
     * Set to true, if this config entry shall display the information for this mode for all values, that are not
     * listed in another config entry with a higher prio.
     */
    private final boolean mFallback;

    /**
     * @return The mode which used for this visualization entry.
     */
    public String getName() {
        return mName;
    }

    /**
     * @return A short description of the mode.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return A color which is assigned to this mode.
     */
    public String getColor() {
        return mColor;
    }

    /**
     * @return The maximum value for the mode area.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMax() {
        return mMax;
    }

    /**
     * @return The minimum value for the mode area.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMin() {
        return mMin;
    }

    /**
     * @return True, if this config entry shall display the information for this mode for all values, that are not
     * listed in another config entry with a higher prio.
     */
    @JsonProperty("fallback")
    public boolean getFallback() {
        return mFallback;
    }

    /**
     * Builder constructor.
     *
     * @param builder The {@link Builder}
     */
    private ElevationProfileModeConfigValue(final Builder builder) {
        // All fields are copied as given. No check makes min less than max, and no check requires
        // name or color to be non-null.
        mName = builder.mName;
        mTitle = builder.mTitle;
        mColor = builder.mColor;
        mMax = builder.mMax;
        mMin = builder.mMin;
        mFallback = builder.mFallback;
    }

    /**
     * Creates a builder initialized with the values of this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new instance of the builder.
     *
     * @return A new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder to construct the object.
     */
    public static final class Builder {

        private String mName;

        private String mTitle;

        private String mColor;

        private Double mMax;

        private Double mMin;

        /**
         * This defaults to false when the builder or the JSON never sets it.
         */
        private boolean mFallback;

        /**
         * Builder constructor.
         */
        public Builder() {
        }

        /**
         * Builder constructor.
         *
         * @param source The source object.
         */
        public Builder(final ElevationProfileModeConfigValue source) {
            // The Builder copies every field, so newBuilder().build() gives an equal copy. A new
            // field must be added here as well as in the private constructor.
            this.mName = source.mName;
            this.mTitle = source.mTitle;
            this.mColor = source.mColor;
            this.mMax = source.mMax;
            this.mMin = source.mMin;
            this.mFallback = source.mFallback;
        }

        public ElevationProfileModeConfigValue build() {
            return new ElevationProfileModeConfigValue(this);
        }

        /**
         * @param color A color which is assigned to this mode.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("color")
        public Builder color(final String color) {
            this.mColor = color;
            return this;
        }

        /**
         * @param fallback Set to true, if this config entry shall display the information for this mode for all values, that are not
         *                 listed in another config entry with a higher prio.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("fallback")
        public Builder fallback(final boolean fallback) {
            this.mFallback = fallback;
            return this;
        }

        /**
         * @param max The maximum value for the mode area.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("max")
        public Builder max(final Double max) {
            this.mMax = max;
            return this;
        }

        /**
         * @param min The minimum value for the mode area.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("min")
        public Builder min(final Double min) {
            this.mMin = min;
            return this;
        }

        /**
         * @param name The mode which used for this visualization entry.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("name")
        public Builder name(final String name) {
            this.mName = name;
            return this;
        }

        /**
         * @param title A short description of the mode.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("title")
        public Builder title(final String title) {
            this.mTitle = title;
            return this;
        }
    }
}
