/*
 * Immutable set of four reach counts: teasers, details, actions and downloads. They are built
 * through a nested Builder, which Jackson fills from the matching JSON properties. The builder
 * keeps nullable Long values so an absent property can be told apart from zero. The private
 * constructor turns each null into -1 and stores a primitive long. newBuilder() copies the stored
 * longs back, so a -1 read from an instance becomes an explicit -1 in the builder rather than
 * null.
 */
package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Reaches holds the reach counts of a report; a count that was not set is -1.
 */
@JsonDeserialize(builder = Reaches.Builder.class)
public class Reaches {

    private final long mTeasers;
    private final long mDetails;
    private final long mActions;
    private final long mDownloads;

    public static final class Builder {

        /**
         * Nullable until build(), so "never set" stays distinct from a count of 0.
         */
        private Long mTeasers;
        private Long mDetails;
        private Long mActions;
        private Long mDownloads;

        public Builder() {}

        public Builder(Reaches sample) {
            // The stored long is autoboxed. A -1 sentinel comes back as Long -1, which build()
            // keeps as -1, so a rebuild gives the same values.
            mTeasers = sample.mTeasers;
            mDetails = sample.mDetails;
            mActions = sample.mActions;
            mDownloads = sample.mDownloads;
        }

        @JsonProperty("teasers")
        public Builder teasers(Long teasers) {
            mTeasers = teasers;
            return this;
        }

        @JsonProperty("details")
        public Builder details(Long details) {
            mDetails = details;
            return this;
        }

        @JsonProperty("actions")
        public Builder actions(Long actions) {
            mActions = actions;
            return this;
        }

        @JsonProperty("downloads")
        public Builder downloads(Long downloads) {
            mDownloads = downloads;
            return this;
        }

        public Reaches build() {
            return new Reaches(this);
        }
    }

    /**
     * @return A new Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    private Reaches(Builder builder) {
        // For example, teasers(5L) gives 5, while teasers(null) or no call at all gives -1. A real
        // count of 0 stays 0, and other values, negative ones included, are stored unchanged.
        mTeasers = builder.mTeasers != null ? builder.mTeasers : -1;
        mDetails = builder.mDetails != null ? builder.mDetails : -1;
        mActions = builder.mActions != null ? builder.mActions : -1;
        mDownloads = builder.mDownloads != null ? builder.mDownloads : -1;
    }

    /**
     * Returns -1 when the count was never set, so code that adds counts together must skip that
     * value.
     */
    public long getTeasers() {
        return mTeasers;
    }

    public long getDetails() {
        return mDetails;
    }

    public long getActions() {
        return mActions;
    }

    public long getDownloads() {
        return mDownloads;
    }

    /**
     * Creates a builder prefilled with the properties of this {@link Reaches}.
     *
     * @return A new Builder
     */
    public Builder newBuilder() {
        return new Builder(this);
    }
}
