/*
 * Immutable report that wraps one Reaches value. It is built through a nested Builder that Jackson
 * fills from the reaches property. build() passes the builder to the private constructor, and
 * newBuilder() seeds a builder from an existing report. Validity needs the inherited IdObject
 * check plus a non-null Reaches, but the counts inside it are not inspected.
 */
package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

/**
 * A ContentReachReport holds the data of a single report
 */
@JsonDeserialize(builder = ContentReachReport.Builder.class)
public class ContentReachReport extends IdObject implements Validatable {

    private final Reaches mReaches;

    public static final class Builder extends BaseBuilder<Builder, ContentReachReport> {

        private Reaches mReaches;

        public Builder() {}

        /**
         * Creates a new builder from an existing ContentReachReport.
         *
         * @param sample The ContentReachReport object to build upon
         */
        public Builder(ContentReachReport sample) {
            super(sample);

            // The same Reaches instance is reused. Its fields are all final primitives, so one
            // report cannot change the counts seen by another.
            mReaches = sample.mReaches;
        }

        @JsonProperty("reaches")
        public Builder reaches(Reaches reaches) {
            mReaches = reaches;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public ContentReachReport build() {
            return new ContentReachReport(this);
        }
    }

    /**
     * @return A new Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    private ContentReachReport(Builder builder) {
        super(builder);

        mReaches = builder.mReaches;
    }

    /**
     * @return A {@link Reaches}
     */
    public Reaches getReaches() {
        return mReaches;
    }

    @Override
    public boolean isValid() {
        // A Reaches whose counts are all -1, meaning none were set, still passes this check.
        return super.isValid() && mReaches != null;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }
}
