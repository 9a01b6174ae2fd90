package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Defines the period that is forecast for
 */
@JsonDeserialize(builder = Period.Builder.class)
public class Period
    implements Validatable {

    /**
     * Begin, end and both hours are the fields isValid() requires. Title and forecast may stay
     * null.
     */
    private final String mBegin;
    private final String mEnd;
    private final String mTitle;
    private final Forecast mForecast;
    /**
     * Boxed so that a missing "beginHour" key stays null and isValid() can detect it.
     */
    private final Integer mBeginHour;
    private final Integer mEndHour;

    /**
     * A builder for {@link Period} objects.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Start date of the period
     */
    public String getBegin() {
        return mBegin;
    }

    /**
     * Start hour of the period
     */
    public int getBeginHour() {
        // Unboxes to int, so this throws NullPointerException when the hour is unset. Check
        // isValid() first.
        return mBeginHour;
    }

    /**
     * End date of the period
     */
    public String getEnd() {
        return mEnd;
    }

    /**
     * End hour of the period
     */
    public int getEndHour() {
        // Also unboxes, so it throws NullPointerException when the end hour is absent. Only call
        // it after isValid() has returned true.
        return mEndHour;
    }

    /**
     * @see Forecast
     */
    public Forecast getForecast() {
        return mForecast;
    }

    /**
     * Title of the period
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns <em>true</em>, if this object is valid.
     */
    @Override
    public boolean isValid() {
        // The title and forecast are not checked, so a valid period may still return null from
        // getTitle() or getForecast().
        return mBegin != null
                && mEnd != null
                && mBeginHour != null
                && mEndHour != null;
    }

    /**
     * Creates and returns a new Builder initialized with the values of this instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Private, so the only way to create an instance is Builder.build(), which Jackson also uses.
     */
    private Period(Builder builder) {
        mBegin = builder.mBegin;
        mEnd = builder.mEnd;
        mTitle = builder.mTitle;
        mForecast = builder.mForecast;
        mBeginHour = builder.mBeginHour;
        mEndHour = builder.mEndHour;
    }

    /**
     * Builder for {@link Period} objects.
     *
     * @see #builder()
     */
    public static final class Builder {

        private String mBegin;
        private String mEnd;
        private Integer mBeginHour;
        private Integer mEndHour;
        private String mTitle;
        private Forecast mForecast;

        /**
         * The constructor creates a Builder with the values from the passed-in immutable instance.
         */
        public Builder(Period period) {
            // Copies the references. The strings and boxed integers are immutable, but the
            // Forecast is shared with the source instance.
            mBegin = period.mBegin;
            mEnd = period.mEnd;
            mBeginHour = period.mBeginHour;
            mEndHour = period.mEndHour;
            mTitle = period.mTitle;
            mForecast = period.mForecast;
        }

        /**
         * Required by Jackson for builder-based deserialization.
         */
        public Builder() {
        }

        /**
         * The begin of the period
         */
        @JsonProperty("begin")
        public Builder begin(String begin) {
            mBegin = begin;
            return this;
        }

        /**
         * The begin hour of the period
         */
        @JsonProperty("beginHour")
        public Builder beginHour(Integer beginHour) {
            // Null is allowed here, and it makes isValid() return false on the built period.
            mBeginHour = beginHour;
            return this;
        }

        /**
         * Returns a new instance of {@link Period} constructed with the
         * values previously set using this Builder.
         */
        public Period build() {
            // Does not validate, so callers or parsers must check isValid() on the result.
            return new Period(this);
        }

        /**
         * The end of the period
         */
        @JsonProperty("end")
        public Builder end(String end) {
            mEnd = end;
            return this;
        }

        /**
         * The end hour of the period
         */
        @JsonProperty("endHour")
        public Builder endHour(Integer endHour) {
            mEndHour = endHour;
            return this;
        }

        /**
         * The forecast of the period
         */
        @JsonProperty("forecast")
        public Builder forecast(Forecast forecast) {
            mForecast = forecast;
            return this;
        }

        /**
         * Title of the period
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }
    }
}
