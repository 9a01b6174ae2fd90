/*
 * Represents a GeoJSON line as an ordered list of locations, built through a nested Builder that
 * Jackson also uses for reading. Visitors receive the line through apply, and GeoJsonUtils.reverse
 * returns a copy with the list order flipped.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * This class represents the GeoJSON specification <a href=
 * "https://tools.ietf.org/html/rfc7946#section-3.1.4">GeoJSON LineString</a>.
 */
@JsonDeserialize(builder = LineString.Builder.class)
public class LineString extends GeoJsonGeometry<List<ApiLocation>> {

    @Override
    @JsonIgnore
    public boolean isValid() {
        // The base checks must pass and the type must be LINE_STRING, so a builder whose type was
        // changed produces an invalid line.
        return super.isValid() && getType() == Type.LINE_STRING;
    }

    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates() {
        // Returns the stored list itself, in order. GeoJsonUtils.length sums the distances between
        // consecutive valid entries of this list.
        return getCoordinates();
    }

    @Override
    public List<Long> joinedTimestamps() {
        // Timestamps are taken from the feature form of this line and are not computed here.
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
     * Builder class for {@link LineString} objects.
     */
    public static class Builder
            extends GeoJsonGeometry.GeoJsonGeometryBaseBuilder<List<ApiLocation>, Builder, LineString> {

        public Builder() {
            type(Type.LINE_STRING);
        }

        public Builder(LineString lineString) {
            // The copy-builder passes the type, a copy of the coordinates and the extra fields.
            // The bounding box is not among these arguments.
            super(lineString.getType(), CollectionUtils.safeCopy(lineString.getCoordinates()), lineString.getAdditionalFields());
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public LineString build() {
            return new LineString(this);
        }

    }

    private LineString(Builder builder) {
        super(builder.mType, builder.mBbox, CollectionUtils.safeCopy(builder.mCoordinates), builder.mAdditionalFields);
    }

    /**
     * Returns a {@link Builder} for building {@link LineString} objects.
     *
     * @return a new Builder object
     */
    public static Builder builder() {
        return new Builder();
    }
}
