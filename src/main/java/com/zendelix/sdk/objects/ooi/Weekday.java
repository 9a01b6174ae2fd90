/*
 * Represents one day's opening information: a title, an open flag, preformatted text and a list of
 * Time entries, built immutably through Builder or by Jackson. The constructor passes the
 * builder's list through CollectionUtils.safeCopy, while the copy constructor seeds the builder
 * with CollectionUtils.safe of the stored list.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = Weekday.Builder.class)
public class Weekday {

    private final String mTitle;
    /**
     * Primitive, so a day whose JSON lacks isOpen, or a builder that never calls isOpen(), yields
     * false.
     */
    private final boolean mIsOpen;
    private final String mFormattedText;

    private final List<Time> mTimes;

    private Weekday(Builder builder) {
        mTitle = builder.mTitle;
        mIsOpen = builder.mIsOpen;
        mFormattedText = builder.mFormattedText;

        mTimes = CollectionUtils.safeCopy(builder.mTimes);
    }

    public String getFormattedText() {
        return mFormattedText;
    }

    public List<Time> getTimes() {
        return mTimes;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Without this annotation, Jackson's bean naming would expose the isOpen() getter as "open",
     * not the "isOpen" key that the builder reads.
     */
    @JsonProperty("isOpen")
    public boolean isOpen() {
        return mIsOpen;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mTitle;
        private boolean mIsOpen;
        private String mFormattedText;

        private List<Time> mTimes;

        public Builder() {}

        public Builder(Weekday original) {
            mTitle = original.mTitle;
            mIsOpen = original.mIsOpen;
            mFormattedText = original.mFormattedText;

            mTimes = CollectionUtils.safe(original.mTimes);
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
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
            // Stores the caller's list reference as given; build() then runs it through safeCopy.
            mTimes = times;
            return this;
        }

        public Weekday build() {
            return new Weekday(this);
        }

    }

}
