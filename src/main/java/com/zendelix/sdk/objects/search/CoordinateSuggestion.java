/*
 * Immutable search suggestion of type COORDINATE that carries a point, an optional bounding box
 * and a subtitle. Jackson builds it through Builder. The Builder's JSON setters fill the builder's
 * fields, and the private constructor reads them back through the static accessors. Base-class
 * fields travel through Suggestion.SuggestionBaseBuilder. newBuilder returns a Builder preloaded
 * from an existing instance, so a changed copy is made with newBuilder(), then setters, then
 * build().
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * Search suggestion with coordinates (and optional bounding box).
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = CoordinateSuggestion.Builder.class)
public class CoordinateSuggestion extends Suggestion {

    private final String mSubtitle;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    //
    // Builder
    //

    public static Builder builder() {
        return new Builder();
    }

    public static ApiLocation pointOf(CoordinateSuggestion value) {
        return value.mPoint;
    }

    public static String subtitleOf(CoordinateSuggestion value) {
        return value.mSubtitle;
    }

    // Chained builder shared by callers and Jackson; each build call makes a new suggestion from
    // the builder's current values, so one builder can produce several instances.
    public static final class Builder extends Suggestion.SuggestionBaseBuilder<Builder, CoordinateSuggestion> {

        private String mSubtitle;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        /**
         * Presets the type to COORDINATE, so neither JSON input nor callers have to supply it.
         */
        public Builder() {
            this.type(Type.COORDINATE);
        }

        /**
         * super(original) carries over the base-class state, then the three subclass fields are
         * copied, so newBuilder().build() yields a suggestion with the same values.
         */
        public Builder(CoordinateSuggestion original) {
            super(original);

            this.mSubtitle = CoordinateSuggestion.subtitleOf(original);
            this.mPoint = CoordinateSuggestion.pointOf(original);
            this.mBbox = original.getBbox();
        }

        public static BoundingBox bboxOf(Builder builder) {
            return builder.mBbox;
        }

        public static ApiLocation pointOf(Builder builder) {
            return builder.mPoint;
        }

        public static String subtitleOf(Builder builder) {
            return builder.mSubtitle;
        }

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            this.mBbox = bbox;
            return this;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            this.mPoint = point;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @JsonProperty("subtitle")
        public Builder subtitle(String subtitle) {
            this.mSubtitle = subtitle;
            return this;
        }

        @Override
        public CoordinateSuggestion build() {
            return new CoordinateSuggestion(this);
        }
    }

    private CoordinateSuggestion(Builder builder) {
        super(builder);

        this.mSubtitle = Builder.subtitleOf(builder);
        this.mPoint = Builder.pointOf(builder);
        this.mBbox = Builder.bboxOf(builder);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public BoundingBox getBbox() {
        return mBbox;
    }

    public ApiLocation getPoint() {
        return mPoint;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    // The point is the only required subclass field; a suggestion whose bbox and subtitle are null
    // is still valid when the base check passes.
    @Override
    public boolean isValid() {
        return super.isValid() && (mPoint != null);
    }

    // Double dispatch: this has the static type CoordinateSuggestion here, so the action's handle
    // overload for coordinate suggestions is the one called.
    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }
}
