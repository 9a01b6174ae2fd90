/*
 * Immutable search suggestion of type LOCATION with a point, an optional bounding box and a
 * subtitle. Jackson builds it through Builder. The JSON setters fill builder fields, which the
 * private constructor reads through the static accessors, while base-class fields go through
 * Suggestion.SuggestionBaseBuilder. To derive a changed copy, call newBuilder(), then setters,
 * then build().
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
@JsonDeserialize(builder = LocationSuggestion.Builder.class)
public class LocationSuggestion extends Suggestion {

    private final String mSubtitle;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    // Runs the base constructor first, so the inherited state is set before the three subclass
    // fields are read from the builder.
    private LocationSuggestion(Builder builder) {
        super(builder);

        this.mSubtitle = Builder.subtitleOf(builder);
        this.mPoint = Builder.pointOf(builder);
        this.mBbox = Builder.bboxOf(builder);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    //
    // Builder
    //

    public static Builder builder() {
        return new Builder();
    }

    public static ApiLocation pointOf(LocationSuggestion locationSuggestion) {
        return locationSuggestion.mPoint;
    }

    public static String subtitleOf(LocationSuggestion locationSuggestion) {
        return locationSuggestion.mSubtitle;
    }

    // Chained builder used by callers and Jackson; each build call yields a new instance from the
    // current values.
    public static final class Builder extends Suggestion.SuggestionBaseBuilder<Builder, LocationSuggestion> {

        private String mSubtitle;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        /**
         * Presets the type to LOCATION, so input without a type still produces a location
         * suggestion.
         */
        public Builder() {
            this.type(Type.LOCATION);
        }

        /**
         * super(original) copies the base-class state. The subtitle, point and bbox are then taken
         * from the original, so rebuilding without changes reproduces its values.
         */
        public Builder(LocationSuggestion original) {
            super(original);

            this.mSubtitle = LocationSuggestion.subtitleOf(original);
            this.mPoint = LocationSuggestion.pointOf(original);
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
        public LocationSuggestion build() {
            return new LocationSuggestion(this);
        }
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

    // A location suggestion needs a point on top of the base check; the bbox and subtitle may stay
    // null.
    @Override
    public boolean isValid() {
        return super.isValid() && (mPoint != null);
    }

    // Double dispatch: the static type LocationSuggestion of this selects the action's handle
    // overload for location suggestions.
    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }

}
