/*
 * Holds one navigation Crossing as other-snippet data that always reports type CROSSING. Instances
 * come only from the nested Builder, whose crossing setter is bound to the JSON property
 * "crossing"; newBuilder seeds a fresh builder from an existing instance so a changed copy can be
 * built.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.navigation.Crossing;

/**
 * Snippet data holding a {@link Crossing}.
 */
public class CrossingSnippetData implements OtherSnippetData {

    private final com.zendelix.sdk.objects.navigation.Crossing mCrossing;

    /**
     * Private, so build() is the only way to create an instance; a null crossing is kept as is.
     */
    private CrossingSnippetData(Builder builder) {
        this.mCrossing = builder.mCrossing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Crossing getCrossing() {
        return mCrossing;
    }

    @Override
    public Type getType() {
        return Type.CROSSING;
    }

    public CrossingSnippetData.Builder newBuilder() {
        return new CrossingSnippetData.Builder(this);
    }

    /**
     * Builds a {@link CrossingSnippetData}.
     *
     * @see #builder()
     */
    public static final class Builder {

        private Crossing mCrossing;

        public Builder() {
        }

        public Builder(CrossingSnippetData source) {
            // Copies the reference only, so the source and the new builder share one Crossing.
            this.mCrossing = source.mCrossing;
        }

        public CrossingSnippetData build() {
            return new CrossingSnippetData(this);
        }

        @JsonProperty("crossing")
        public Builder crossing(Crossing crossing) {
            this.mCrossing = crossing;
            return this;
        }
    }
}
