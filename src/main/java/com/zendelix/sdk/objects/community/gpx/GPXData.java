package com.zendelix.sdk.objects.community.gpx;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * GPX file data together with its file name.
 *
 * @see Builder
 */
@JsonDeserialize(builder = GPXData.Builder.class)
public class GPXData implements Validatable {

    /**
     * A builder for {@link GPXData}
     */
    public final static class Builder {
        private String mData;
        private String mFilename;

        /**
         * Copies both values, so the new builder can be changed without touching the source
         * instance.
         */
        public Builder(GPXData gpxData) {
            this.mData = GPXData.extractData(gpxData);
            this.mFilename = GPXData.extractFilename(gpxData);
        }

        public Builder() {
            // Do nothing
        }

        private static String extractData(Builder builder) {
            return builder.mData;
        }

        private static String extractFilename(Builder builder) {
            return builder.mFilename;
        }

        /**
         * Builds the {@link GPXData} object.
         *
         * @see GPXData#isValid()
         *
         * @return The model object
         */
        public GPXData build() {
            return new GPXData(this);
        }

        /**
         * The GPX file data as XML String.
         *
         * @param data The GPX file data, like XML String
         *
         * @return self for chaining
         */
        @JsonProperty("data")
        public Builder data(String data) {
            this.mData = data;
            return this;
        }

        /**
         * The GPX file name.
         *
         * @param filename The GPX file name
         *
         * @return self for chaining
         */
        @JsonProperty("filename")
        public Builder filename(String filename) {
            this.mFilename = filename;
            return this;
        }
    }

    private static String extractData(GPXData value) {
        return value.mData;
    }

    private static String extractFilename(GPXData value) {
        return value.mFilename;
    }

    /**
     * Create a new builder instance.
     *
     * @return A new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    private final String mData;
    private final String mFilename;

    /**
     * Takes a snapshot of the builder; later builder changes do not affect this instance.
     */
    private GPXData(Builder builder) {
        this.mData = Builder.extractData(builder);
        this.mFilename = Builder.extractFilename(builder);
    }

    /**
     * The GPX file data as XML String.
     *
     * @return The GPX file data, like XML String
     */
    public String getData() {
        return mData;
    }

    /**
     * The GPX file name.
     *
     * @return The GPX file name
     */
    public String getFilename() {
        return mFilename;
    }

    /**
     * Checks that the data and the file name are set.
     *
     * @return true if both data and file name are not null
     */
    @Override
    public boolean isValid() {
        // Only checks for null; an empty file name or empty data still counts as valid.
        return mData != null && mFilename != null;
    }

    /**
     * Creates a {@link Builder} instance with all properties set from this instance.
     *
     * @return The prepopulated builder instance
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

}
