package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * An object representing an available visualisation of elevation data (e.g. gradient and snow depth).
 */
@JsonDeserialize(builder = ElevationProfileMode.Builder.class)
public class ElevationProfileMode implements Validatable {

    /**
     * Each constant's raw value matches its JSON name, and the mode config reuses these names.
     */
    public enum Name {

        @JsonProperty("track")
        TRACK("track"),
        @JsonProperty("tour")
        TOUR("tour"),
        @JsonProperty("snowdepth")
        SNOW_DEPTH("snowdepth"),
        @JsonProperty("gradient")
        GRADIENT("gradient"),
        @JsonProperty("gradient_steep")
        GRADIENT_STEEP("gradient_steep"),
        @JsonProperty("gradient_flat")
        GRADIENT_FLAT("gradient_flat");

        public final String mRawValue;

        Name(final String rawValue) {
            this.mRawValue = rawValue;
        }
    }

    private final Name mName;
    private final String mTitle;
    private final String mIcon;
    private final String mHelpKey;
    /**
     * Primitive, so a missing "disabled" key reads as false, that is enabled.
     */
    private final boolean mDisabled;

    private ElevationProfileMode(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mIcon = builder.mIcon;
        mHelpKey = builder.mHelpKey;
        mDisabled = builder.mDisabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Name getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Annotated so the serialized key is "disabled" rather than one derived from the is-prefixed
     * getter name.
     */
    @JsonProperty("disabled")
    public boolean isDisabled() {
        return mDisabled;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getHelpKey() {
        return mHelpKey;
    }

    /**
     * Requires name, icon, title and help key; disabled is never checked because it always has a
     * value.
     */
    @Override
    public boolean isValid() {
        return mName != null && mIcon != null && mTitle != null && mHelpKey != null;
    }

    /**
     * Returns a new builder with the values of this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Ignored by Jackson so this derived flag is not serialized. It returns a boxed Boolean but is
     * never null; false when the name is null.
     */
    @JsonIgnore
    public Boolean isGradientMode() {
        return getName() == Name.GRADIENT ||
            getName() == Name.GRADIENT_FLAT ||
            getName() == Name.GRADIENT_STEEP;
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder(ElevationProfileMode mode) {
            mName = mode.mName;
            mIcon = mode.mIcon;
            mHelpKey = mode.mHelpKey;
            mTitle = mode.mTitle;
            mDisabled = mode.mDisabled;
        }

        private Name mName;
        private String mTitle;
        private boolean mDisabled;
        private String mIcon;
        private String mHelpKey;

        /**
         * Set the name for this profile mode object.
         */
        @JsonProperty("name")
        public Builder name(Name name) {
            this.mName = name;
            return this;
        }

        /**
         * Set the title for this profile mode object.
         */
        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        /**
         * Set whether this data set is enabled or disabled.
         */
        @JsonProperty("disabled")
        public Builder disabled(boolean disabled) {
            this.mDisabled = disabled;
            return this;
        }

        /**
         * Set the icon name for the elevation profile mode.
         */
        @JsonProperty("icon")
        public Builder icon(String icon) {
            this.mIcon = icon;
            return this;
        }

        /**
         * Set the help key for the elevation profile mode.
         */
        @JsonProperty("helpKey")
        public Builder helpKey(String helpKey) {
            this.mHelpKey = helpKey;
            return this;
        }

        /**
         * Returns an object with the values of this builder.
         */
        public ElevationProfileMode build() {
            return new ElevationProfileMode(this);
        }
    }
}
