/*
 * Holds the display data for one weather icon: a code from the nested enum plus background colour
 * and pattern strings. Jackson builds instances through the nested Builder because of the class
 * annotation, calling each setter whose @JsonProperty name ("code", "bgColor", "bgPattern")
 * appears in the JSON and then build(). Code does the same by hand, and newBuilder() starts a
 * builder pre-filled from an existing icon so that a changed copy can be made. Built icons expose
 * only getters, so they are never modified after construction.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Object representing weather icon information.
 */
@JsonDeserialize(builder = Icon.Builder.class)
public class Icon {
    /**
     * Any of these is null when the matching setter was never called, for example when the JSON
     * object lacked that key.
     */
    private final Code mCode;
    private final String mBackgroundColor;
    private final String mBackgroundPattern;

    /**
     * Copies the builder's current values, so setter calls made on the same builder afterwards do
     * not reach icons it has already built.
     */
    private Icon(Builder builder) {
        mCode = builder.mCode;
        mBackgroundColor = builder.mBackgroundColor;
        mBackgroundPattern = builder.mBackgroundPattern;
    }

    /**
     * Builder for simplified {@link Icon} object creation.
     */
    @SuppressWarnings("unused")
    public static final class Builder {
        /**
         * Unset fields stay null; no setter or build() rejects null, so a partly filled builder
         * still builds.
         */
        private Code mCode;
        private String mBackgroundColor;
        private String mBackgroundPattern;

        /**
         * Starts with every field null; this is the builder Jackson and builder() use.
         */
        public Builder() {}

        /**
         * Backs newBuilder(); the enum and String values it copies cannot be changed, so the new
         * builder shares nothing that could change under the source icon.
         */
        public Builder(Icon icon) {
            mCode = icon.mCode;
            mBackgroundColor = icon.mBackgroundColor;
            mBackgroundPattern = icon.mBackgroundPattern;
        }

        /**
         * Set the code representing this icon.
         *
         * @param code the code
         * @return the Builder instance
         */
        @JsonProperty("code")
        public Builder code(Code code) {
            // Jackson resolves the JSON string by matching it against the constants' @JsonProperty
            // names, not their Java names, so "Sunny" becomes SUNNY; with Jackson's default
            // settings a string matching no constant makes deserialization fail.
            this.mCode = code;
            return this;
        }

        /**
         * Set background color.
         *
         * @param color the color
         * @return the Builder instance
         */
        @JsonProperty("bgColor")
        public Builder backgroundColor(String color) {
            // The JSON key is "bgColor", not the method name; renaming the annotation changes
            // which input field is read.
            this.mBackgroundColor = color;
            return this;
        }

        /**
         * Set background pattern.
         *
         * @param pattern the pattern
         * @return the Builder instance
         */
        @JsonProperty("bgPattern")
        public Builder backgroundPattern(String pattern) {
            this.mBackgroundPattern = pattern;
            return this;
        }

        /**
         * Build a new instance of {@link Icon}.
         *
         * @return a new instance
         */
        public Icon build() {
            // Performs no validation, so an icon with a null code or null background values is a
            // normal result.
            return new Icon(this);
        }
    }

    /**
     * Creates a new builder.
     *
     * @return a new instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Code representing this icon.
     */
    public enum Code {

        @JsonProperty("CloudBrightRainDrizzle") CLOUD_BRIGHT_RAIN_DRIZZLE("CloudBrightRainDrizzle"),
        @JsonProperty("CloudBrightRainEasy") CLOUD_BRIGHT_RAIN_EASY("CloudBrightRainEasy"),
        @JsonProperty("CloudBrightRainHard") CLOUD_BRIGHT_RAIN_HARD("CloudBrightRainHard"),
        @JsonProperty("CloudBrightRainSnowEasy") CLOUD_BRIGHT_RAIN_SNOW_EASY("CloudBrightRainSnowEasy"),
        @JsonProperty("CloudBrightRainSnowHard") CLOUD_BRIGHT_RAIN_SNOW_HARD("CloudBrightRainSnowHard"),
        @JsonProperty("CloudBrightSnowDrizzle") CLOUD_BRIGHT_SNOW_DRIZZLE("CloudBrightSnowDrizzle"),
        @JsonProperty("CloudBrightSnowEasy") CLOUD_BRIGHT_SNOW_EASY("CloudBrightSnowEasy"),
        @JsonProperty("CloudBrightSnowHard") CLOUD_BRIGHT_SNOW_HARD("CloudBrightSnowHard"),
        @JsonProperty("CloudThunderRain") CLOUD_THUNDER_RAIN("CloudThunderRain"),
        @JsonProperty("CloudThunderRainSnow") CLOUD_THUNDER_RAIN_SNOW("CloudThunderRainSnow"),
        @JsonProperty("CloudThunderSnow") CLOUD_THUNDER_SNOW("CloudThunderSnow"),
        @JsonProperty("CloudyBright") CLOUDY_BRIGHT("CloudyBright"),
        @JsonProperty("SunBrightCloud") SUN_BRIGHT_CLOUD("SunBrightCloud"),
        @JsonProperty("SunCloudBrightRainDrizzle") SUN_CLOUD_BRIGHT_RAIN_DRIZZLE("SunCloudBrightRainDrizzle"),
        @JsonProperty("SunCloudBrightRainEasy") SUN_CLOUD_BRIGHT_RAIN_EASY("SunCloudBrightRainEasy"),
        @JsonProperty("SunCloudBrightRainHard") SUN_CLOUD_BRIGHT_RAIN_HARD("SunCloudBrightRainHard"),
        @JsonProperty("SunCloudBrightRainSnowEasy") SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY("SunCloudBrightRainSnowEasy"),
        @JsonProperty("SunCloudBrightRainSnow") SUN_CLOUD_BRIGHT_RAIN_SNOW("SunCloudBrightRainSnow"),
        @JsonProperty("SunCloudBrightSnowDrizzle") SUN_CLOUD_BRIGHT_SNOW_DRIZZLE("SunCloudBrightSnowDrizzle"),
        @JsonProperty("SunCloudBrightSnowEasy") SUN_CLOUD_BRIGHT_SNOW_EASY("SunCloudBrightSnowEasy"),
        @JsonProperty("SunCloudBrightSnowHard") SUN_CLOUD_BRIGHT_SNOW_HARD("SunCloudBrightSnowHard"),
        @JsonProperty("SunCloudBrightRainThunder") SUN_CLOUD_BRIGHT_RAIN_THUNDER("SunCloudBrightRainThunder"),
        @JsonProperty("SunCloudBrightRainSnowThunder") SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER("SunCloudBrightRainSnowThunder"),
        @JsonProperty("SunCloudBrightSnowThunder") SUN_CLOUD_BRIGHT_SNOW_THUNDER("SunCloudBrightSnowThunder"),
        @JsonProperty("SunCloudyBright") SUN_CLOUDY_BRIGHT("SunCloudyBright"),
        @JsonProperty("Sunny") SUNNY("Sunny"),
        /**
         * From here the list repeats the first 26 codes in the same order with "Night" appended,
         * for 52 constants in all; a day code and its night form are always exactly 26 ordinals
         * apart, e.g. SUNNY and SUNNY_NIGHT.
         */
        @JsonProperty("CloudBrightRainDrizzleNight") CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT("CloudBrightRainDrizzleNight"),
        @JsonProperty("CloudBrightRainEasyNight") CLOUD_BRIGHT_RAIN_EASY_NIGHT("CloudBrightRainEasyNight"),
        @JsonProperty("CloudBrightRainHardNight") CLOUD_BRIGHT_RAIN_HARD_NIGHT("CloudBrightRainHardNight"),
        @JsonProperty("CloudBrightRainSnowEasyNight") CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT("CloudBrightRainSnowEasyNight"),
        @JsonProperty("CloudBrightRainSnowHardNight") CLOUD_BRIGHT_RAIN_SNOW_HARD_NIGHT("CloudBrightRainSnowHardNight"),
        @JsonProperty("CloudBrightSnowDrizzleNight") CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT("CloudBrightSnowDrizzleNight"),
        @JsonProperty("CloudBrightSnowEasyNight") CLOUD_BRIGHT_SNOW_EASY_NIGHT("CloudBrightSnowEasyNight"),
        @JsonProperty("CloudBrightSnowHardNight") CLOUD_BRIGHT_SNOW_HARD_NIGHT("CloudBrightSnowHardNight"),
        @JsonProperty("CloudThunderRainNight") CLOUD_THUNDER_RAIN_NIGHT("CloudThunderRainNight"),
        @JsonProperty("CloudThunderRainSnowNight") CLOUD_THUNDER_RAIN_SNOW_NIGHT("CloudThunderRainSnowNight"),
        @JsonProperty("CloudThunderSnowNight") CLOUD_THUNDER_SNOW_NIGHT("CloudThunderSnowNight"),
        @JsonProperty("CloudyBrightNight") CLOUDY_BRIGHT_NIGHT("CloudyBrightNight"),
        @JsonProperty("SunBrightCloudNight") SUN_BRIGHT_CLOUD_NIGHT("SunBrightCloudNight"),
        @JsonProperty("SunCloudBrightRainDrizzleNight") SUN_CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT("SunCloudBrightRainDrizzleNight"),
        @JsonProperty("SunCloudBrightRainEasyNight") SUN_CLOUD_BRIGHT_RAIN_EASY_NIGHT("SunCloudBrightRainEasyNight"),
        @JsonProperty("SunCloudBrightRainHardNight") SUN_CLOUD_BRIGHT_RAIN_HARD_NIGHT("SunCloudBrightRainHardNight"),
        @JsonProperty("SunCloudBrightRainSnowEasyNight") SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT("SunCloudBrightRainSnowEasyNight"),
        @JsonProperty("SunCloudBrightRainSnowNight") SUN_CLOUD_BRIGHT_RAIN_SNOW_NIGHT("SunCloudBrightRainSnowNight"),
        @JsonProperty("SunCloudBrightSnowDrizzleNight") SUN_CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT("SunCloudBrightSnowDrizzleNight"),
        @JsonProperty("SunCloudBrightSnowEasyNight") SUN_CLOUD_BRIGHT_SNOW_EASY_NIGHT("SunCloudBrightSnowEasyNight"),
        @JsonProperty("SunCloudBrightSnowHardNight") SUN_CLOUD_BRIGHT_SNOW_HARD_NIGHT("SunCloudBrightSnowHardNight"),
        @JsonProperty("SunCloudBrightRainThunderNight") SUN_CLOUD_BRIGHT_RAIN_THUNDER_NIGHT("SunCloudBrightRainThunderNight"),
        @JsonProperty("SunCloudBrightRainSnowThunderNight") SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER_NIGHT("SunCloudBrightRainSnowThunderNight"),
        @JsonProperty("SunCloudBrightSnowThunderNight") SUN_CLOUD_BRIGHT_SNOW_THUNDER_NIGHT("SunCloudBrightSnowThunderNight"),
        @JsonProperty("SunCloudyBrightNight") SUN_CLOUDY_BRIGHT_NIGHT("SunCloudyBrightNight"),
        @JsonProperty("SunnyNight") SUNNY_NIGHT("SunnyNight");

        /**
         * The raw string value of this icon code.
         */
        public final String mRawValue;

        /**
         * Stores the string given in the constant list; name() returns the upper-case Java
         * identifier instead, so callers that need the JSON spelling must read mRawValue.
         */
        Code(String rawValue) {
            this.mRawValue = rawValue;
        }
    }

    /**
     * Get a new builder for {@link Icon} with all data set.
     *
     * @return a new Builder instance
     */
    public Builder newBuilder() {
        // Returns a builder holding this icon's three values; calling setters on it and then
        // build() yields a changed copy while this icon stays as it is.
        return new Builder(this);
    }

    /**
     * Code representing this icon.
     */
    public Code getCode() {
        // Can be null, since neither the builder nor deserialization requires a code.
        return mCode;
    }

    /**
     * Returns the background color.
     */
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * The background pattern.
     */
    public String getBackgroundPattern() {
        return mBackgroundPattern;
    }
}
