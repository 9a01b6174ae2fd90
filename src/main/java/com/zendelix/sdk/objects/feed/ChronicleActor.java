/*
 * Extends the Author model with a Source. Jackson builds it through Builder, calling the annotated
 * source setter alongside the inherited Author setters and then build(), which hands the builder
 * to the private constructor. The static extractSource pair lets the constructor read the
 * builder's field, and lets newBuilder() copy an existing actor back into a builder. To change an
 * actor, rebuild it rather than mutate it.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Source;

/**
 * An author of a feed activity, together with its source.
 */
@JsonDeserialize(builder = ChronicleActor.Builder.class)
public class ChronicleActor extends Author {

    private final Source mSource;

    private ChronicleActor(Builder builder) {
        super(builder);
        // Read after super(builder) has filled the inherited Author state. The source may be null,
        // since nothing here checks it.
        mSource = Builder.extractSource(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Source.
     */
    public Source getSource() {
        return mSource;
    }

    public static final class Builder extends AuthorBaseBuilder<Builder, ChronicleActor> {

        private Source mSource;

        public Builder() {
        }

        @JsonProperty("source")
        public Builder source(Source source) {
            this.mSource = source;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        public Builder(ChronicleActor object) {
            super(object);
            this.mSource = ChronicleActor.extractSource(object);
        }

        @Override
        public ChronicleActor build() {
            return new ChronicleActor(this);
        }

        public static Source extractSource(Builder builder) {
            return builder.mSource;
        }
    }

    public static Source extractSource(ChronicleActor object) {
        return object.mSource;
    }
}
