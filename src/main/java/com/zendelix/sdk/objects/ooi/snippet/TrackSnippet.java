/*
 * Holds the summary data of a track as an immutable value created through a builder, which Jackson
 * also uses for deserialization via @JsonProperty setters and build(). TrackBaseBuilder keeps the
 * mutable state, and its generic self type keeps setter chaining typed in subclasses. newBuilder
 * seeds a builder from an existing snippet, and a null open state defaults to UNKNOWN.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.ConnectedAccountSource;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.Times;

/**
 * The snippet variant of a track.
 */
@JsonDeserialize(builder = TrackSnippet.Builder.class)
public class TrackSnippet extends Ooi {

    private final BoundingBox mBbox;
    private final Metrics mMetrics;
    private final OpenState mOpenState;
    private final Times mTimes;
    private final ConnectedAccountSource mConnectedAccountSource;

    /**
     * Every field is taken from the builder as it is, since this class holds no collections. Only
     * the open state gets a default.
     */
    public TrackSnippet(TrackBaseBuilder<?, ? extends TrackSnippet> builder) {
        super(builder);
        mBbox = builder.mBbox;
        mMetrics = builder.mMetrics;
        // A null open state, for example from JSON without "openState", becomes UNKNOWN, so
        // getOpenState never returns null.
        mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        mTimes = builder.mTimes;
        mConnectedAccountSource = builder.mConnectedAccountSource;
    }

    /**
     * The bounding box of this object.
     */
    public BoundingBox getBbox() {
        return mBbox;
    }

    /**
     * The metrics of this object.
     */
    public Metrics getMetrics() {
        return mMetrics;
    }

    /**
     * The state of open information of this object.
     */
    public OpenState getOpenState() {
        return mOpenState;
    }

    /**
     * The relevant times for this object like start and end times.
     */
    public Times getTimes() {
        return mTimes;
    }

    /**
     * If this object was imported from an external account, this can be the source of information.
     */
    public ConnectedAccountSource getConnectedAccountSource() {
        return mConnectedAccountSource;
    }

    /**
     * Returns a Builder seeded with this snippet's values, so a changed copy can be built while
     * this instance keeps its final fields.
     */
    @Override
    public TrackBaseBuilder<?, ? extends TrackSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new builder instance.
     */
    public static TrackBaseBuilder<?, ? extends TrackSnippet> builder() {
        return new Builder();
    }

    /**
     * See {@link TrackSnippet}
     */
    public abstract static class TrackBaseBuilder<T extends TrackBaseBuilder<T, V>, V extends TrackSnippet>
            extends OoiBaseBuilder<T, V> {

        private BoundingBox mBbox;
        private Metrics mMetrics;
        private OpenState mOpenState;
        private Times mTimes;
        private ConnectedAccountSource mConnectedAccountSource;

        /**
         * Presets the type to OoiType.TRACK, so a built snippet carries the track type unless
         * type(...) is called later.
         */
        public TrackBaseBuilder() {
            type(OoiType.TRACK);
        }

        /**
         * The base fields are copied by the super call. The open state copied here is never null,
         * because the snippet constructor already defaulted it.
         */
        public TrackBaseBuilder(TrackSnippet snippet) {
            super(snippet);
            mBbox = snippet.mBbox;
            mMetrics = snippet.mMetrics;
            mOpenState = snippet.mOpenState;
            mTimes = snippet.mTimes;
            mConnectedAccountSource = snippet.mConnectedAccountSource;
        }

        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox) {
            this.mBbox = bbox;
            return self();
        }

        @JsonProperty("metrics")
        public T metrics(Metrics metrics) {
            this.mMetrics = metrics;
            return self();
        }

        @JsonProperty("openState")
        public T openState(OpenState openState) {
            this.mOpenState = openState;
            return self();
        }

        @JsonProperty("times")
        public T times(Times times) {
            this.mTimes = times;
            return self();
        }

        @JsonProperty("connectedAccountSource")
        public T connectedAccountSource(ConnectedAccountSource connectedAccountSource) {
            this.mConnectedAccountSource = connectedAccountSource;
            return self();
        }

    }

    /**
     * Fixes the generic self type to Builder so self() returns this. It is also the builder that
     * Jackson uses through the class annotation.
     */
    public static final class Builder extends TrackBaseBuilder<Builder, TrackSnippet> {

        public Builder() {
        }

        public Builder(TrackSnippet snippet) {
            super(snippet);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public TrackSnippet build() {
            // Each call creates a new snippet from the builder's current state.
            return new TrackSnippet(this);
        }

    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Passes itself to the action, whose handle overload is chosen at compile time from this
        // class's type.
        ooiSnippetAction.handle(this);
    }

}
