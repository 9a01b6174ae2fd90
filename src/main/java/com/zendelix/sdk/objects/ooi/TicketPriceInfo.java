package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Class representing some price informations about a ticket.
 */
@SuppressWarnings("unused")
@JsonDeserialize(builder = TicketPriceInfo.Builder.class)
public class TicketPriceInfo implements Validatable {

    private final String mTitle;
    private final String mAdultPriceText;
    private final String mChildPriceText;

    /**
     * Copies the builder's fields as they stand, so later builder calls do not change this
     * instance.
     */
    private TicketPriceInfo(Builder builder) {
        mTitle = builder.mTitle;
        mAdultPriceText = builder.mAdultPriceText;
        mChildPriceText = builder.mChildPriceText;
    }

    /**
     * A man readable version of the adult prices.
     */
    public String getAdultPriceText() {
        return mAdultPriceText;
    }

    /**
     * A man readable version of the child prices.
     */
    public String getChildPriceText() {
        return mChildPriceText;
    }

    /**
     * The title; required for the object to be valid.
     */
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // Only the title decides validity; both price texts may be null.
        return mTitle != null;
    }

    /**
     * Returns a {@link Builder} that is pre-populated with the
     * values of the current object
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns an empty {@link Builder} to be used to create a
     * {@link TicketPriceInfo} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder for constructing {@link TicketPriceInfo} objects.
     */
    public static final class Builder {

        private String mTitle;
        private String mAdultPriceText;
        private String mChildPriceText;

        public Builder() {
        }

        /**
         * Copies the fields of an existing instance so single values can be changed without
         * touching the original.
         */
        public Builder(TicketPriceInfo info) {
            mTitle = info.mTitle;
            mAdultPriceText = info.mAdultPriceText;
            mChildPriceText = info.mChildPriceText;
        }

        /**
         * Jackson builds instances through these annotated setters, so the JSON key names must
         * stay as written.
         */
        @JsonProperty("adultPriceText")
        public Builder adultPriceText(String adultPriceText) {
            mAdultPriceText = adultPriceText;
            return this;
        }

        @JsonProperty("childPriceText")
        public Builder childPriceText(String childPriceText) {
            mChildPriceText = childPriceText;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Returns a {@link TicketPriceInfo} instance with the content that
         * has been collected by this builder.
         */
        public TicketPriceInfo build() {
            // Performs no checks; a missing title only shows up through isValid().
            return new TicketPriceInfo(this);
        }

    }

}
