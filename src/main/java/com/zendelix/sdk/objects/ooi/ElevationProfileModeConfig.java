package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Deserialized through the Builder; the values list is copied on build and again when making a new
 * builder, so instances do not share lists.
 */
@JsonDeserialize(builder = ElevationProfileModeConfig.Builder.class)
public class ElevationProfileModeConfig {

    /**
     * The type of data displayed by the chart.
     */
    public enum Type {

        @JsonProperty("interval")
        INTERVAL("interval"),

        @JsonProperty("text")
        TEXT("text");

        public final String mRawValue;

        Type(final String rawValue) {
            this.mRawValue = rawValue;
        }
    }

    /**
     * The unit in which the values are expressed.
     */
    public enum Unit {

        /**
         * The angle, expressed in degrees.
         */
        @JsonProperty("degree")
        DEGREE("degree"),

        @JsonProperty("cm")
        CENTIMETER("cm"),

        @JsonProperty("percent")
        PERCENT("percent");

        public final String mRawValue;

        Unit(final String rawValue) {
            this.mRawValue = rawValue;
        }
    }

    /**
     * Reuses the mode's Name enum, so a config can be matched to the ElevationProfileMode with the
     * same name.
     */
    private final ElevationProfileMode.Name mName;
    private final Type mType;
    private final ElevationProfileModeConfigTooltip mTooltip;
    /**
     * May be null if the JSON has no unit or the value is not one of the listed constants.
     */
    private final Unit mUnit;
    private final List<ElevationProfileModeConfigValue> mValues;

    private ElevationProfileModeConfig(Builder builder) {
        mName = builder.mName;
        mType = builder.mType;
        mTooltip = builder.mTooltip;
        mUnit = builder.mUnit;
        mValues = CollectionUtils.safeCopy(builder.mValues);
    }

    public static Builder builder() {
        return new Builder();
    }

    public ElevationProfileMode.Name getName() {
        return mName;
    }

    public Type getType() {
        return mType;
    }

    public Unit getUnit() {
        return mUnit;
    }

    public ElevationProfileModeConfigTooltip getTooltip() {
        return mTooltip;
    }

    public List<ElevationProfileModeConfigValue> getValues() {
        return mValues;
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

        /**
         * Copies the values list, so edits to the builder do not change the source config.
         */
        public Builder(ElevationProfileModeConfig config) {
            mName = config.mName;
            mType = config.mType;
            mTooltip = config.mTooltip;
            mUnit = config.mUnit;
            mValues = CollectionUtils.safeCopy(config.mValues);
        }

        private ElevationProfileMode.Name mName;
        private Type mType;
        private Unit mUnit;
        private ElevationProfileModeConfigTooltip mTooltip;
        private List<ElevationProfileModeConfigValue> mValues;

        /**
         * Set the name for the profile mode object.
         */
        @JsonProperty("name")
        public Builder name(ElevationProfileMode.Name name) {
            this.mName = name;
            return this;
        }

        /**
         * Set the {@link Type} of data displayed by the chart.
         */
        @JsonProperty("type")
        public Builder type(Type type) {
            this.mType = type;
            return this;
        }

        /**
         * Set the {@link Unit} in which the values are expressed.
         */
        @JsonProperty("unit")
        public Builder unit(Unit unit) {
            this.mUnit = unit;
            return this;
        }

        /**
         * Set the {@link ElevationProfileModeConfigTooltip} object.
         */
        @JsonProperty("tooltip")
        public Builder tooltip(ElevationProfileModeConfigTooltip tooltip) {
            this.mTooltip = tooltip;
            return this;
        }

        /**
         * Set the list of {@link ElevationProfileModeConfigValue} objects.
         */
        @JsonProperty("values")
        public Builder values(List<ElevationProfileModeConfigValue> values) {
            // Stores the caller's list without copying; the copy is taken in build.
            this.mValues = values;
            return this;
        }

        /**
         * Returns an object with the values of this builder.
         */
        public ElevationProfileModeConfig build() {
            return new ElevationProfileModeConfig(this);
        }
    }
}
