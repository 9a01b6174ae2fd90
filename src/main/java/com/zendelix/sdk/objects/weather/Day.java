package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Object representing the weather data for a day.
 */
@JsonDeserialize(builder = Day.Builder.class)
public class Day implements Validatable {
    private final String mTitle;
    private final String mWeekday;
    private final String mWeekdayShort;
    private final String mDate;
    private final Forecast mForecast;
    /**
     * Holds a copy made by CollectionUtils.safeCopy, so later changes to the list passed to
     * periods() do not reach a built Day.
     */
    private final List<Period> mPeriods;
    /**
     * A primitive, so a JSON without "isWeekend" yields false rather than null.
     */
    private final boolean mIsWeekend;

    private Day(Builder builder) {
        mTitle = builder.mTitle;
        mWeekday = builder.mWeekday;
        mWeekdayShort = builder.mWeekdayShort;
        mDate = builder.mDate;
        mForecast = builder.mForecast;
        // Copy taken at build time; the builder keeps a reference to the caller's list until then.
        mPeriods = CollectionUtils.safeCopy(builder.mPeriods);
        mIsWeekend = builder.mIsWeekend;
    }

    /**
     * Builder for simplified {@link Day} object creation.
     */
    @SuppressWarnings("unused")
    public static final class Builder {
        private boolean mIsWeekend;
        private String mTitle;
        private String mWeekday;
        private String mWeekdayShort;
        private String mDate;
        private Forecast mForecast;
        private List<Period> mPeriods;

        public Builder() {}

        public Builder(Day day) {
            mTitle = day.mTitle;
            mWeekday = day.mWeekday;
            mWeekdayShort = day.mWeekdayShort;
            mDate = day.mDate;
            mForecast = day.mForecast;
            // Copies the periods list again so edits made through this builder cannot change the
            // source Day; the Period elements themselves are shared.
            mPeriods = CollectionUtils.safeCopy(day.mPeriods);
            mIsWeekend = day.mIsWeekend;
        }

        /**
         * Set the title of this day.
         *
         * @param title the title
         * @return the Builder instance
         */
        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        /**
         * Set weekday in full length.
         *
         * @param weekday the weekday
         * @return the Builder instance
         */
        @JsonProperty("weekday")
        public Builder weekday(String weekday) {
            this.mWeekday = weekday;
            return this;
        }

        /**
         * Set weekday in short length.
         *
         * @param weekdayShort the weekday short
         * @return the Builder instance
         */
        @JsonProperty("weekdayShort")
        public Builder weekdayShort(String weekdayShort) {
            this.mWeekdayShort = weekdayShort;
            return this;
        }

        /**
         * Set the date.
         *
         * @param date the date
         * @return the Builder instance
         */
        @JsonProperty("date")
        public Builder date(String date) {
            this.mDate = date;
            return this;
        }

        /**
         * Set the combined {@link Forecast} for the full day.
         *
         * @param forecast the forecast
         * @return the Builder instance
         */
        @JsonProperty("forecast")
        public Builder forecast(Forecast forecast) {
            this.mForecast = forecast;
            return this;
        }

        /**
         * Set a list of {@link Period}s of the day.
         *
         * @param forecast the periods
         * @return the Builder instance
         */
        @JsonProperty("periods")
        public Builder periods(List<Period> forecast) {
            // Stores the caller's list as is; the copy is made only when build() runs.
            this.mPeriods = forecast;
            return this;
        }

        /**
         * Set whether this day is in the weekend.
         *
         * @param weekend true, if this day is in the weekend, false otherwise
         * @return the Builder instance
         */
        @JsonProperty("isWeekend")
        public Builder isWeekend(boolean weekend) {
            this.mIsWeekend = weekend;
            return this;
        }

        /**
         * Build a new instance of {@link Day}.
         *
         * @return a new instance
         */
        public Day build() {
            return new Day(this);
        }
    }

    /**
     * Get a new builder for {@link Day} with all data set.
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
     * Title of this weather report.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Weekday.
     */
    public String getWeekday() {
        return mWeekday;
    }

    /**
     * Short version of weekday.
     */
    public String getWeekdayShort() {
        return mWeekdayShort;
    }

    /**
     * {@link String}-formatted value representing the date.
     */
    public String getDate() {
        return mDate;
    }

    /**
     * The combined {@link Forecast} for the full day.
     */
    public Forecast getForecast() {
        return mForecast;
    }

    /**
     * A list of {@link Period}s of the day.
     */
    public List<Period> getPeriods() {
        return mPeriods;
    }

    /**
     * Returns {@code true} if this day is in the weekend.
     */
    @JsonProperty("isWeekend")
    public boolean isWeekend() {
        return mIsWeekend;
    }

    /**
     * Only the four text fields are required; a null forecast or null periods still count as
     * valid, so callers must check those separately.
     */
    @Override
    public boolean isValid() {
        // Uses the getters, so any override of them also changes what counts as valid.
        return getTitle() != null
            && getWeekday() != null
            && getWeekdayShort() != null
            && getDate() != null;
    }
}
