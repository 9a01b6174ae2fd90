/*
 * Represents a GeoJSON set of points as an ordered list of locations, built through a nested
 * Builder that Jackson also uses for reading. Visitors receive it through apply, and ReverseAction
 * returns a copy with the point order flipped.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * This class represents the GeoJSON specification <a href=
 * "https://tools.ietf.org/html/rfc7946#section-3.1.3">GeoJSON MultiPoint</a>.
 */
@JsonDeserialize(builder = MultiPoint.Builder.class)
public class MultiPoint extends GeoJsonGeometry<List<ApiLocation>> {

    @Override
    @JsonIgnore
    public boolean isValid() {
        // The base checks must pass and the type must be MULTI_POINT.
        return super.isValid() && getType() == Type.MULTI_POINT;
    }

    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates() {
        // Returns the stored list itself. GeoJsonUtils.length therefore sums the distances between
        // consecutive valid points in list order, as if they formed a path.
        return getCoordinates();
    }

    @Override
    public List<Long> joinedTimestamps() {
        // Timestamps are taken from the feature form of this geometry and are not computed here.
        return asFeature().joinedTimestamps();
    }

    @Override
    @JsonIgnore
    public void apply(GeoJsonAction action) {
        action.handle(this);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder class for {@link MultiPoint} objects.
     */
    public static class Builder
            extends GeoJsonGeometry.GeoJsonGeometryBaseBuilder<List<ApiLocation>, Builder, MultiPoint> {

        public Builder() {
            type(Type.MULTI_POINT);
        }

        public Builder(MultiPoint multiPoint) {
            // The copy-builder passes the type, a copy of the points and the extra fields. The
            // bounding box is not among these arguments.
            super(multiPoint.getType(), CollectionUtils.safeCopy(multiPoint.getCoordinates()), multiPoint.getAdditionalFields());
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public MultiPoint build() {
            return new MultiPoint(this);
        }

    }

    private MultiPoint(Builder builder) {
        super(builder.mType, builder.mBbox, CollectionUtils.safeCopy(builder.mCoordinates), builder.mAdditionalFields);
    }

    /**
     * Returns a {@link Builder} for building {@link MultiPoint} objects.
     *
     * @return a new Builder object
     */
    public static Builder builder() {
        return new Builder();
    }
}
