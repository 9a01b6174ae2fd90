/*
 * Related region extended with a bounding box, built by Jackson through Builder. Base region
 * fields are handled by RelatedRegionBaseBuilder and the inherited constructor. This class adds
 * only the bbox, which the private constructor reads from the builder.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = GeoRegion.Builder.class)
public class GeoRegion extends RelatedRegion {

    private final BoundingBox mBbox;

    //
    // Builder
    //

    public static Builder builder() {
        return new Builder();
    }

    public static BoundingBox bboxOf(GeoRegion geoRegion) {
        return geoRegion.mBbox;
    }

    public static final class Builder extends RelatedRegionBaseBuilder<Builder, GeoRegion> {
        private BoundingBox mBbox;

        public Builder() {
        }

        /**
         * Seeds the base fields from any RelatedRegion and leaves bbox null. Java chooses between
         * this constructor and the GeoRegion one by the argument's static type, so a GeoRegion
         * held in a RelatedRegion variable is copied without its bbox.
         */
        public Builder(RelatedRegion region) {
            super(region);
        }

        public Builder(GeoRegion geoRegion) {
            super(geoRegion);

            this.mBbox = GeoRegion.bboxOf(geoRegion);
        }

        public static BoundingBox bboxOf(Builder builder) {
            return builder.mBbox;
        }

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            // Returns through self() so the chain keeps the Builder type.
            mBbox = bbox;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public GeoRegion build() {
            return new GeoRegion(this);
        }
    }

    private GeoRegion(Builder builder) {
        super(builder);
        mBbox = Builder.bboxOf(builder);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public BoundingBox getBbox() {
        return mBbox;
    }
}
