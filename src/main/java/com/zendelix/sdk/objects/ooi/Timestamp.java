package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A Timestamp class.
 * <br>
 * The timestamp related to the various operations that happened on the object. With the following informations :
 * <ul>
 * <li>creation date of the object in the system</li>
 * <li>date of the last modification of the object in the system</li>
 * <li>date of the first publication of the object in the system</li>
 * <li>date of the last modification of the object by a client</li>
 * </ul>
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = Timestamp.Builder.class)
public class Timestamp {

    private final String mCreatedAt;
    private final String mLastModifiedAt;
    private final String mFirstPublishedAt;
    private final String mChangedByClientAt;

    // Dates are stored as the strings received, without parsing, so no order between them is
    // enforced.
    private Timestamp(Builder builder) {
        mCreatedAt = builder.mCreatedAt;
        mLastModifiedAt = builder.mLastModifiedAt;
        mFirstPublishedAt = builder.mFirstPublishedAt;
        mChangedByClientAt = builder.mChangedByClientAt;
    }

    /**
     * The date when the object was changed by a client.
     */
    public String getChangedByClientAt() {
        return mChangedByClientAt;
    }

    /**
     * Date when the object was created in the system.
     */
    public String getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * Date when the object was first published.
     */
    public String getFirstPublishedAt() {
        return mFirstPublishedAt;
    }

    /**
     * Date when the object was last modified in the system.
     */
    public String getLastModifiedAt() {
        return mLastModifiedAt;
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
     * {@link Timestamp} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder for constructing {@link Timestamp} objects.
     */
    public static final class Builder {

        private String mCreatedAt;
        private String mLastModifiedAt;
        private String mFirstPublishedAt;
        private String mChangedByClientAt;

        public Builder() {
        }

        /**
         * Lets one date be replaced while the other three are carried over from the existing
         * instance.
         */
        public Builder(Timestamp timestamp) {
            mCreatedAt = timestamp.mCreatedAt;
            mLastModifiedAt = timestamp.mLastModifiedAt;
            mFirstPublishedAt = timestamp.mFirstPublishedAt;
            mChangedByClientAt = timestamp.mChangedByClientAt;
        }

        /**
         * Each setter is bound to its JSON key; renaming a key breaks deserialization of server
         * data.
         */
        @JsonProperty("changedByClientAt")
        public Builder changedByClientAt(String changedByClientAt) {
            mChangedByClientAt = changedByClientAt;
            return this;
        }

        @JsonProperty("createdAt")
        public Builder createdAt(String createdAt) {
            mCreatedAt = createdAt;
            return this;
        }

        @JsonProperty("firstPublishedAt")
        public Builder firstPublishedAt(String firstPublishedAt) {
            mFirstPublishedAt = firstPublishedAt;
            return this;
        }

        @JsonProperty("lastModifiedAt")
        public Builder lastModifiedAt(String lastModifiedAt) {
            mLastModifiedAt = lastModifiedAt;
            return this;
        }

        /**
         * Returns a {@link Timestamp} instance with the content that has
         * been collected by this builder.
         */
        public Timestamp build() {
            // No field is required here; the class does not implement Validatable, so callers must
            // check each date for null themselves.
            return new Timestamp(this);
        }

    }

}
