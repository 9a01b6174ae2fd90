/*
 * Immutable search suggestion for an OOI, carrying an id plus an optional point, bounding box and
 * subtitle. Jackson builds it through Builder, and the private constructor pulls every subclass
 * field from the builder through the static accessors. Base-class state goes through
 * Suggestion.SuggestionBaseBuilder. newBuilder seeds a Builder from an existing instance for
 * changed copies, and apply routes the suggestion to the action's OOI-specific handle overload.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * Search suggestion for an OOI instance.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = OoiSuggestion.Builder.class)
public class OoiSuggestion extends Suggestion {

    private final String mSubtitle;
    private final String mId;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    // The base constructor runs first; then the id, subtitle, point and bbox are taken from the
    // builder.
    private OoiSuggestion(Builder builder) {
        super(builder);

        this.mSubtitle = Builder.subtitleOf(builder);
        this.mId = Builder.idOf(builder);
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

    public static BoundingBox bboxOf(OoiSuggestion ooiSuggestion) {
        return ooiSuggestion.mBbox;
    }

    public static String idOf(OoiSuggestion ooiSuggestion) {
        return ooiSuggestion.mId;
    }

    public static ApiLocation pointOf(OoiSuggestion ooiSuggestion) {
        return ooiSuggestion.mPoint;
    }

    public static String subtitleOf(OoiSuggestion ooiSuggestion) {
        return ooiSuggestion.mSubtitle;
    }

    // Chained builder used by callers and Jackson; build can be called repeatedly, and each call
    // creates a new suggestion.
    public static final class Builder extends Suggestion.SuggestionBaseBuilder<Builder, OoiSuggestion> {

        private String mSubtitle;
        private String mId;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        /**
         * Unlike the coordinate and location builders, this one presets no type. The type has to
         * come through the inherited setter.
         */
        public Builder() {
        }

        /**
         * super(original) carries the base state. All four subclass fields are copied through the
         * static accessors, so an unchanged rebuild matches the original.
         */
        public Builder(OoiSuggestion original) {
            super(original);

            this.mId = OoiSuggestion.idOf(original);
            this.mSubtitle = OoiSuggestion.subtitleOf(original);
            this.mPoint = OoiSuggestion.pointOf(original);
            this.mBbox = OoiSuggestion.bboxOf(original);
        }

        public static BoundingBox bboxOf(Builder builder) {
            return builder.mBbox;
        }

        public static String idOf(Builder builder) {
            return builder.mId;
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

        @JsonProperty("id")
        public Builder id(String id) {
            this.mId = id;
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
        public OoiSuggestion build() {
            return new OoiSuggestion(this);
        }
    }

    public BoundingBox getBbox() {
        return mBbox;
    }

    public String getId() {
        return mId;
    }

    public ApiLocation getPoint() {
        return mPoint;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    // The id is required here, while the point may be null. For example, a suggestion with an id
    // and no point is valid when the base check passes.
    @Override
    public boolean isValid() {
        return super.isValid() && (mId != null);
    }

    // Double dispatch: the static type OoiSuggestion of this picks the action's handle overload
    // for OOI suggestions.
    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }

}
