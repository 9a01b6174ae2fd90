/*
 * Describes one special opening-times entry: whether it means the place is open, a display text,
 * and lists of times and dates. Values reach the mutable Builder from JSON or from caller code.
 * build() then takes them into a Special with final fields, passing both lists through
 * CollectionUtils.safeCopy. newBuilder() goes the other way, so an existing entry can serve as the
 * starting point for a new one.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Holds information about special opening times.
 */
@JsonDeserialize(builder = Special.Builder.class)
public class Special {

    /**
     * Defaults to false when neither the builder nor the JSON sets it, because the field is a
     * primitive boolean.
     */
    private final boolean mIsOpen;

    private final String mFormattedText;

    private final List<Time> mTimes;

    private final List<Time> mDates;

    private Special(Builder builder) {
        mIsOpen = builder.mIsOpen;
        mFormattedText = builder.mFormattedText;
        mTimes = CollectionUtils.safeCopy(builder.mTimes);
        mDates = CollectionUtils.safeCopy(builder.mDates);
    }

    /**
     * A flag which indicates if the current special value means the POI is open.
     */
    @JsonProperty("isOpen")
    public boolean isOpen() {
        // The @JsonProperty on this getter keeps the serialized key as isOpen; without it Jackson
        // would derive the name open from an is-prefixed boolean getter.
        return mIsOpen;
    }

    /**
     * A text which can be shown to the user.
     */
    public String getFormattedText() {
        return mFormattedText;
    }

    /**
     * The special's times.
     */
    public List<Time> getTimes() {
        return mTimes;
    }

    /**
     * The special's dates.
     */
    public List<Time> getDates() {
        return mDates;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private boolean mIsOpen;

        private String mFormattedText;

        private List<Time> mTimes;

        private List<Time> mDates;

        public Builder() {}

        /**
         * Copies each field of an existing entry so the builder starts from it. Setters can then
         * overwrite single values before build() creates a separate instance.
         */
        public Builder(Special special) {
            mIsOpen = special.mIsOpen;
            mFormattedText = special.mFormattedText;
            mTimes = CollectionUtils.safe(special.mTimes);
            mDates = CollectionUtils.safeCopy(special.mDates);
        }

        @JsonProperty("isOpen")
        public Builder isOpen(boolean isOpen) {
            mIsOpen = isOpen;
            return this;
        }

        @JsonProperty("formattedText")
        public Builder formattedText(String formattedText) {
            mFormattedText = formattedText;
            return this;
        }

        @JsonProperty("times")
        public Builder times(List<Time> times) {
            mTimes = times;
            return this;
        }

        @JsonProperty("dates")
        public Builder dates(List<Time> dates) {
            mDates = dates;
            return this;
        }

        public Special build() {
            return new Special(this);
        }

    }

}
