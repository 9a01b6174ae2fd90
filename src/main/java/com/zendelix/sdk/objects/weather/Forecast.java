package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Texts;

/**
 * Object representing a weather forecast.
 */
@JsonDeserialize(builder = Forecast.Builder.class)
public class Forecast {
    /**
     * Every nested part may be null when the matching key is absent from the JSON; build() applies
     * no check and callers must test each getter.
     */
    private final Main mMain;
    private final Texts mTexts;
    private final Precipitation mPrecipitation;
    private final Clouds mClouds;
    private final Wind mWind;
    private final Temperature mTemperature;
    private final Astronomy mAstronomy;
    private final Icon mIcon;
    /**
     * A primitive, so a missing "isNight" key reads as false, that is, daytime.
     */
    private final boolean mIsNight;

    /**
     * Nested objects are stored by reference, not copied; this is enough because the nested types
     * shown expose no setters.
     */
    private Forecast(Builder builder) {
        mMain = builder.mMain;
        mTexts = builder.mTexts;
        mPrecipitation = builder.mPrecipitation;
        mClouds = builder.mClouds;
        mWind = builder.mWind;
        mTemperature = builder.mTemperature;
        mAstronomy = builder.mAstronomy;
        mIcon = builder.mIcon;
        mIsNight = builder.mIsNight;
    }

    /**
     * Builder for simplified {@link Forecast} object creation.
     */
    @SuppressWarnings("unused")
    public static final class Builder {
        private Main mMain;
        private Texts mTexts;
        private Precipitation mPrecipitation;
        private Clouds mClouds;
        private Wind mWind;
        private Temperature mTemperature;
        private Astronomy mAstronomy;
        private Icon mIcon;
        private boolean mIsNight;

        public Builder() {}

        /**
         * Shares the nested objects with the source forecast, so newBuilder() gives a shallow copy
         * that can have single parts replaced.
         */
        public Builder(Forecast forecast) {
            mMain = forecast.mMain;
            mTexts = forecast.mTexts;
            mPrecipitation = forecast.mPrecipitation;
            mClouds = forecast.mClouds;
            mWind = forecast.mWind;
            mTemperature = forecast.mTemperature;
            mAstronomy = forecast.mAstronomy;
            mIcon = forecast.mIcon;
            mIsNight = forecast.mIsNight;
        }

        /**
         * Set the {@link Icon} for this forecast.
         *
         * @param icon the icon
         * @return the Builder instance
         */
        @JsonProperty("icon")
        public Builder icon(Icon icon) {
            this.mIcon = icon;
            return this;
        }

        /**
         * Set the main information for this forecast.
         *
         * @param main the main information
         * @return the Builder instance
         */
        @JsonProperty("main")
        public Builder main(Main main) {
            this.mMain = main;
            return this;
        }

        /**
         * Set precipitation information for this forecast.
         *
         * @param precipitation the precipitation data
         * @return the Builder instance
         */
        @JsonProperty("precipitation")
        public Builder precipitation(Precipitation precipitation) {
            this.mPrecipitation = precipitation;
            return this;
        }

        /**
         * Set cloud information for this forecast.
         *
         * @param clouds the clouds data
         * @return the Builder instance
         */
        @JsonProperty("clouds")
        public Builder clouds(Clouds clouds) {
            this.mClouds = clouds;
            return this;
        }

        /**
         * Add wind information for this forecast.
         *
         * @param wind the wind data
         * @return the Builder instance
         */
        @JsonProperty("wind")
        public Builder wind(Wind wind) {
            this.mWind = wind;
            return this;
        }

        /**
         * Add temperature information for this forecast.
         *
         * @param temperature the temperature data
         * @return the Builder instance
         */
        @JsonProperty("temperature")
        public Builder temperature(Temperature temperature) {
            this.mTemperature = temperature;
            return this;
        }

        /**
         * Add texts for this forecast.
         *
         * @param texts the texts
         * @return the Builder instance
         */
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            this.mTexts = texts;
            return this;
        }

        /**
         * Add astronomical data for this forecast.
         *
         * @param astronomy the astronomical data
         * @return the Builder instance
         */
        @JsonProperty("astronomy")
        public Builder astronomy(Astronomy astronomy) {
            this.mAstronomy = astronomy;
            return this;
        }

        /**
         * Set whether this forecast is at night or during the day.
         *
         * @param night true, if it's night, false otherwise
         * @return the Builder instance
         */
        @JsonProperty("isNight")
        public Builder isNight(boolean night) {
            this.mIsNight = night;
            return this;
        }

        /**
         * Build a new instance of {@link Forecast}.
         *
         * @return a new instance
         */
        public Forecast build() {
            // Creates an unchecked instance; unlike Day this class has no isValid(), so an empty
            // Forecast builds without error.
            return new Forecast(this);
        }
    }

    /**
     * Get a new builder for {@link Forecast} with all data set.
     *
     * @return a new Builder instance
     */
    public Builder newBuilder() {
        return new Builder(this);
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
     * The weather icon.
     */
    public Icon getIcon() {
        return mIcon;
    }

    /**
     * Main weather information.
     */
    public Main getMain() {
        return mMain;
    }

    /**
     * Precipitation information.
     */
    public Precipitation getPrecipitation() {
        return mPrecipitation;
    }


    /**
     * Cloud related information.
     */
    public Clouds getClouds() {
        return mClouds;
    }

    /**
     * Wind related information.
     */
    public Wind getWind() {
        return mWind;
    }

    /**
     * Temperature related information.
     */
    public Temperature getTemperature() {
        return mTemperature;
    }

    /**
     * Texts of this forecast.
     */
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * Information related to astronomy, like sunrise and sunset.
     */
    public Astronomy getAstronomy() {
        return mAstronomy;
    }

    /**
     * Returns {@code true} if this is a forecast for night.
     */
    @JsonProperty("isNight")
    public boolean isNight() {
        return mIsNight;
    }

}
