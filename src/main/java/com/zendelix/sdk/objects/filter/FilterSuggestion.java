package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Represents a predefined filter suggestion.
 */
@JsonDeserialize(builder = FilterSuggestion.Builder.class)
public class FilterSuggestion implements Validatable {

    private final String mTitle;
    private final String mColor;
    /**
     * Held as a String, not a number, so the count is passed on exactly as it was received.
     */
    private final String mCount;
    /**
     * A primitive, so a missing "isActive" in the JSON reads as false.
     */
    private final boolean mIsActive;
    private final List<Parameter> mParameters;

    public static final class Builder {

        private String mTitle;
        private String mColor;
        private String mCount;
        private boolean mIsActive;
        private List<Parameter> mParameters;

        public Builder() {
        }

        /**
         * The parameter list is copied so that editing the builder cannot change the source
         * suggestion.
         */
        public Builder(FilterSuggestion suggestion) {
            mTitle = suggestion.mTitle;
            mColor = suggestion.mColor;
            mCount = suggestion.mCount;
            mIsActive = suggestion.mIsActive;
            mParameters = CollectionUtils.safeCopy(suggestion.mParameters);
        }

        /**
         * Sets the title.
         *
         * @param title the title
         *
         * @return the builder
         *
         * @see #title
         */
        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        /**
         * Sets the color.
         *
         * @param color the color
         *
         * @return the builder
         *
         * @see #color
         */
        @JsonProperty("color")
        public Builder color(String color) {
            this.mColor = color;
            return this;
        }

        /**
         * Sets the result count for this filter suggestion.
         *
         * @param count the result count for this filter suggestion
         *
         * @return the builder
         *
         * @see #count
         */
        @JsonProperty("count")
        public Builder count(String count) {
            this.mCount = count;
            return this;
        }

        /**
         * Sets whether this filter suggestion is active.
         *
         * @param isActive whether this filter suggestion is active
         *
         * @return the builder
         *
         * @see #isActive
         */
        @JsonProperty("isActive")
        public Builder isActive(boolean isActive) {
            this.mIsActive = isActive;
            return this;
        }

        /**
         * Sets the parameters.
         *
         * @param parameters the parameters
         *
         * @return the builder
         *
         * @see #parameters
         */
        @JsonProperty("parameters")
        public Builder parameters(List<Parameter> parameters) {
            // The list is stored as passed; the constructor makes the copy when build() runs.
            this.mParameters = parameters;
            return this;
        }

        /**
         * Creates the object.
         *
         * @return the object
         */
        public FilterSuggestion build() {
            return new FilterSuggestion(this);
        }

    }

    /**
     * Copies the builder's list, so later builder changes do not reach this suggestion.
     */
    private FilterSuggestion(Builder builder) {
        mTitle = builder.mTitle;
        mColor = builder.mColor;
        mCount = builder.mCount;
        mIsActive = builder.mIsActive;
        mParameters = CollectionUtils.safeCopy(builder.mParameters);
    }

    /**
     * Returns the title.
     *
     * @return the title
     *
     * @see Builder#title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the color.
     *
     * @return the color
     *
     * @see Builder#color
     */
    public String getColor() {
        return mColor;
    }

    /**
     * Returns the result count for this filter suggestion.
     *
     * @return the result count for this filter suggestion
     *
     * @see Builder#count
     */
    public String getCount() {
        return mCount;
    }

    /**
     * Returns the parameters.
     *
     * @return the parameters
     *
     * @see Builder#parameters
     */
    public List<Parameter> getParameters() {
        return mParameters;
    }

    /**
     * Returns whether this filter suggestion is active.
     *
     * @return whether this filter suggestion is active
     *
     * @see Builder#isActive
     */
    @JsonProperty("isActive")
    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Returns a new builder of this object.
     *
     * @return a new builder of this object
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns true if the object is valid.
     *
     * @return true if the object is valid
     */
    @Override
    public boolean isValid() {
        // Only the title is checked; the color, count and parameters may all be null or empty.
        return getTitle() != null;
    }

}
