/*
 * Pairs a link with a title, built immutably through the nested Builder that Jackson uses for
 * JSON.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Booking
 * <p>
 * Booking model
 */
@JsonDeserialize(builder = Booking.Builder.class)
public class Booking implements Validatable {

    /**
     * Kept as the raw string, with no URL parsing or checks.
     */
    private final String mHref;
    private final String mTitle;

    private Booking(Builder b) {
        mHref = b.mHref;
        mTitle = b.mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getHref() {
        return mHref;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // Both values must be non-null, so a booking with a link but no title, or the reverse, is
        // invalid. Empty strings still pass.
        return mHref != null
                && mTitle != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private String mHref;
        private String mTitle;

        public Builder() {
        }

        public Builder(Booking o) {
            mHref = o.mHref;
            mTitle = o.mTitle;
        }

        @JsonProperty("href")
        public Builder href(String href) {
            mHref = href;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Booking build() {
            return new Booking(this);
        }
    }
}
