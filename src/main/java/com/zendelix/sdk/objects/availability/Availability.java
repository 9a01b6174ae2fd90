package com.zendelix.sdk.objects.availability;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A dataclass representing an availability.
 */

@JsonDeserialize(builder = Availability.Builder.class)
public class Availability implements Validatable {

    public static class Builder {

        /**
         * The date time
         *
         * @see Builder#date(String)
         */
        private String date;

        /**
         * The number of availabilities
         *
         * @see Builder#numTotal(Integer)
         */
        private Integer numTotal;

        /**
         * The textual description of the total
         *
         * @see Builder#textTotal(String)
         */
        private String textTotal;

        /**
         * The url
         *
         * @see Builder#url(String)
         */
        private String url;

        public Builder() {
        }

        /**
         * Creates a builder pre-filled with the given instance's values.
         */
        public Builder(final Availability availability) {
            // Copies field by field so that a change made through the new builder never touches
            // the source instance. Its fields are final anyway.
            this.date = availability.date;
            this.numTotal = availability.numTotal;
            this.textTotal = availability.textTotal;
            this.url = availability.url;
        }

        /**
         * The date time
         *
         * @return the Builder instance for chaining
         */
        @JsonProperty("date")
        public Builder date(final String date) {
            this.date = date;
            return this;
        }

        /**
         * The number of availabilities
         *
         * @return the Builder instance for chaining
         */
        @JsonProperty("numTotal")
        public Builder numTotal(final Integer numTotal) {
            this.numTotal = numTotal;
            return this;
        }

        /**
         * The textual description of the total
         *
         * @return the Builder instance for chaining
         */
        @JsonProperty("textTotal")
        public Builder textTotal(final String textTotal) {
            this.textTotal = textTotal;
            return this;
        }

        /**
         * The url
         *
         * @return the Builder instance for chaining
         */
        @JsonProperty("url")
        public Builder url(final String url) {
            this.url = url;
            return this;
        }

        /**
         * Returns a new instance of {@link com.zendelix.sdk.objects.availability.Availability}.
         */
        public Availability build() {
            // No check is made here, so a half-filled builder still yields an instance. Call
            // isValid() on the result to find missing fields.
            return new Availability(this);
        }

    }

    private final String date;

    /**
     * Kept boxed so that a missing "numTotal" stays distinguishable from an explicit 0. Only the
     * getter collapses the two.
     */
    private final Integer numTotal;

    private final String textTotal;

    private final String url;

    /**
     * The date time
     */
    public String getDate() {
        return date;
    }

    /**
     * The number of availabilities, 0 if not set
     */
    public int getNumTotal() {
        // A missing count reads as 0, so callers cannot tell absent from zero through this getter.
        // isValid() still sees the null.
        return numTotal != null ? numTotal : 0;
    }

    /**
     * The textual description of the total
     */
    public String getTextTotal() {
        return textTotal;
    }

    /**
     * The url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns {@code true} if the object's data is valid
     */
    @Override
    public boolean isValid() {
        // All four fields must be present. numTotal is checked on the raw field, because the
        // getter never returns null.
        return date != null && numTotal != null && textTotal != null && url != null;
    }

    /**
     * Returns a new {@link com.zendelix.sdk.objects.availability.Availability.Builder} pre-filled with this instance's
     * values.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Internal constructor.
     */
    private Availability(final Builder builder) {
        this.date = builder.date;
        this.numTotal = builder.numTotal;
        this.textTotal = builder.textTotal;
        this.url = builder.url;
    }

    /**
     * Creates a new {@link com.zendelix.sdk.objects.availability.Availability.Builder} instance.
     */
    public static Availability.Builder builder() {
        return new Availability.Builder();
    }

}
