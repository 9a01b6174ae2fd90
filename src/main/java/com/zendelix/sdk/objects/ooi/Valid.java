package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.concurrent.TimeUnit;

/**
 * The validity class.
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = Valid.Builder.class)
public class Valid implements Validatable {

    private final String mCreatedAt;
    private final String mValidFrom;
    private final String mValidTo;

    private Valid(Builder builder) {
        mCreatedAt = builder.mCreatedAt;
        mValidFrom = builder.mValidFrom;
        mValidTo = builder.mValidTo;
    }

    /**
     * Date of creation of this validity entry.
     */
    public String getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * Date of begin of this validity.
     */
    public String getValidFrom() {
        return mValidFrom;
    }

    /**
     * Date of end of this validity. If validTo is null, a date one day
     * later than validFrom is returned.
     */
    public String getValidTo() {
        // Without an end date, the validity lasts one day from validFrom
        if (mValidTo == null) {
            return TimestampUtils.iso8601Timestamp(
                    TimestampUtils.millisFromIso8601Timestamp(mValidFrom) + TimeUnit.DAYS.toMillis(1));
        }

        return mValidTo;
    }

    @Override
    public boolean isValid() {
        // validTo is not required, since getValidTo() derives it from validFrom.
        return mCreatedAt != null && mValidFrom != null;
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
     * {@link Valid} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@code Valid}s.
     */
    public static final class Builder {

        private String mCreatedAt;
        private String mValidFrom;
        private String mValidTo;

        public Builder() {
        }

        /**
         * Copies the stored validTo, which may be null, not the derived value from getValidTo().
         */
        public Builder(Valid valid) {
            mCreatedAt = valid.mCreatedAt;
            mValidFrom = valid.mValidFrom;
            mValidTo = valid.mValidTo;
        }

        @JsonProperty("createdAt")
        public Builder createdAt(String createdAt) {
            mCreatedAt = createdAt;
            return this;
        }

        @JsonProperty("validFrom")
        public Builder validFrom(String validFrom) {
            mValidFrom = validFrom;
            return this;
        }

        /**
         * Leaving validTo unset makes getValidTo() report one day after validFrom.
         */
        @JsonProperty("validTo")
        public Builder validTo(String validTo) {
            mValidTo = validTo;
            return this;
        }

        /**
         * Returns a new {@link Valid} instance holding
         * the values provided to this builder.
         */
        public Valid build() {
            // Performs no checks; call isValid() before relying on getValidTo().
            return new Valid(this);
        }

    }

}
