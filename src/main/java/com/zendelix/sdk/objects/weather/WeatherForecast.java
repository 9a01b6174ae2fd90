package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Weather forecast for a location: the current forecast, forecasts per day
 * and meta information such as generation time and the icon base URL.
 */
@JsonDeserialize(builder = WeatherForecast.Builder.class)
public class WeatherForecast
    implements Validatable {

    /**
     * isValid() requires current, point, generatedAt, issuedAt and iconBaseUrl. The for object and
     * the list of days are optional.
     */
    private final Forecast mCurrent;
    private final RelatedOoi mFor;
    private final ApiLocation mPoint;
    private final String mGeneratedAt;
    private final String mIssuedAt;
    /**
     * Always set through CollectionUtils.safeCopy in the constructor, never straight from the
     * builder's list.
     */
    private final List<Day> mDays;
    private final String mIconBaseUrl;

    /**
     * A builder for {@link WeatherForecast} objects.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The current forecast
     */
    public Forecast getCurrent() {
        return mCurrent;
    }

    /**
     * Forecasts per day
     */
    public List<Day> getDays() {
        return mDays;
    }

    /**
     * The object the forecast is for
     */
    public RelatedOoi getFor() {
        return mFor;
    }

    /**
     * Time the forecast was generated
     */
    public String getGeneratedAt() {
        return mGeneratedAt;
    }

    /**
     * Base URL for symbol icons
     */
    public String getIconBaseUrl() {
        return mIconBaseUrl;
    }

    /**
     * Time the forecast was issued
     */
    public String getIssuedAt() {
        return mIssuedAt;
    }

    /**
     * The point for the forecast.
     */
    public ApiLocation getPoint() {
        return mPoint;
    }

    /**
     * Returns <em>true</em>, if this object is valid.
     */
    @Override
    public boolean isValid() {
        // Days and the for object are not checked, so getDays() and getFor() are not covered by a
        // true result.
        return mCurrent != null
                && mPoint != null
                && mGeneratedAt != null
                && mIssuedAt != null
                && mIconBaseUrl != null;
    }

    /**
     * Creates and returns a new Builder initialized with the values of this instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    private WeatherForecast(Builder builder) {
        mCurrent = builder.mCurrent;
        mFor = builder.mFor;
        mPoint = builder.mPoint;
        mGeneratedAt = builder.mGeneratedAt;
        mIssuedAt = builder.mIssuedAt;
        // Passes through safeCopy, so the instance does not hold the list reference the builder
        // was given.
        mDays = CollectionUtils.safeCopy(builder.mDays);
        mIconBaseUrl = builder.mIconBaseUrl;
    }

    /**
     * Builder for {@link WeatherForecast} objects.
     *
     * @see #builder()
     */
    public static final class Builder {

        private Forecast mCurrent;
        private RelatedOoi mFor;
        private ApiLocation mPoint;
        private String mGeneratedAt;
        private String mIssuedAt;
        private List<Day> mDays;
        private String mIconBaseUrl;

        /**
         * The constructor creates a Builder with the values from the passed-in immutable instance.
         */
        public Builder(WeatherForecast weatherForecast) {
            // Apart from days, the fields are copied by reference, so the Forecast, RelatedOoi and
            // ApiLocation objects are shared.
            mCurrent = weatherForecast.mCurrent;
            mFor = weatherForecast.mFor;
            mPoint = weatherForecast.mPoint;
            mGeneratedAt = weatherForecast.mGeneratedAt;
            mIssuedAt = weatherForecast.mIssuedAt;
            // Goes through safeCopy too, so the new builder does not hold this instance's list
            // reference.
            mDays = CollectionUtils.safeCopy(weatherForecast.mDays);
            mIconBaseUrl = weatherForecast.mIconBaseUrl;
        }

        /**
         * Jackson needs this no-argument constructor for builder-based deserialization.
         */
        public Builder() {
        }

        /**
         * Returns a new instance of {@link WeatherForecast} constructed with the
         * values previously set using this Builder.
         */
        public WeatherForecast build() {
            // Does not validate, so check isValid() on the result.
            return new WeatherForecast(this);
        }

        /**
         * The current forecast
         */
        @JsonProperty("current")
        public Builder current(Forecast current) {
            mCurrent = current;
            return this;
        }

        /**
         * Forecasts per day
         */
        @JsonProperty("days")
        public Builder days(List<Day> days) {
            // Stores the reference as given. It is copied only when build() runs, so changes to
            // the list before build() are seen.
            mDays = days;
            return this;
        }

        /**
         * The object the forecast is for
         */
        @JsonProperty("for")
        public Builder forOoi(RelatedOoi forOoi) {
            // Named forOoi because "for" is a Java keyword. The JSON key stays "for".
            mFor = forOoi;
            return this;
        }

        /**
         * Time the forecast was generated
         */
        @JsonProperty("generatedAt")
        public Builder generatedAt(String generatedAt) {
            mGeneratedAt = generatedAt;
            return this;
        }

        /**
         * Base URL for symbol icons
         */
        @JsonProperty("iconBaseUrl")
        public Builder iconBaseUrl(String iconBaseUrl) {
            mIconBaseUrl = iconBaseUrl;
            return this;
        }

        /**
         * Time the forecast was issued
         */
        @JsonProperty("issuedAt")
        public Builder issuedAt(String issuedAt) {
            mIssuedAt = issuedAt;
            return this;
        }

        /**
         * location of the forecast
         */
        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            mPoint = point;
            return this;
        }
    }
}
