package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link MultiPolygon} is defined by a list of lists of rings where each ring consists of various {@link ApiLocation}s.
 */
@JsonDeserialize(builder = MultiPolygon.Builder.class)
public class MultiPolygon extends GeoJsonGeometry<List<List<List<ApiLocation>>>> {

    /**
     * Instantiates a new {@link MultiPolygon.Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @JsonIgnore
    public void apply(GeoJsonAction action) {
        action.handle(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @JsonIgnore
    public boolean isValid() {
        // A builder-created instance starts as MULTI_POLYGON, but a type set later on the builder
        // or read from JSON can differ; this check rejects such an object even if the base checks
        // pass.
        return super.isValid()
            && (getType() == GeoJson.Type.MULTI_POLYGON);
    }

    /**
     * Returns the {@link ApiLocation}s of all rings of all polygons as a simple list.
     *
     * @return The {@link List} of {@link ApiLocation}s.
     */
    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates() {
        List<ApiLocation> joinedCoordinates = new ArrayList<>();
        // Flattens polygons, then rings (outer ring and holes alike) in their stored order, so the
        // result has no marker where one ring ends and the next begins.
        for (List<List<ApiLocation>> polygon : getCoordinates()) {
            for (List<ApiLocation> hole : polygon) {
                // Closed rings repeat their first location as the last, so the joined list can
                // contain duplicates.
                joinedCoordinates.addAll(hole);
            }
        }

        return joinedCoordinates;
    }

    @Override
    public List<Long> joinedTimestamps() {
        // Timestamps are taken from the feature form of this geometry rather than from the
        // coordinates.
        return asFeature().joinedTimestamps();
    }

    /**
     * Returns a new {@link Builder} initialized with this objects data.
     *
     * @see Builder#Builder(MultiPolygon)
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    private MultiPolygon(Builder builder) {
        // Coordinates are copied through CollectionUtils.safeCopy, so a later change to the
        // builder's list does not reach this object.
        super(builder.mType,
            builder.mBbox,
            CollectionUtils.safeCopy(builder.mCoordinates),
            builder.mAdditionalFields);
    }

    /**
     * A {@link GeoJsonGeometry}.{@link MultiPolygon} builder.
     */
    public static class Builder
        extends GeoJsonGeometryBaseBuilder<List<List<List<ApiLocation>>>, MultiPolygon.Builder, MultiPolygon> {

        /**
         * Instantiates a new {@link GeoJsonGeometry}.{@link MultiPolygon} builder.
         */
        public Builder() {
            type(GeoJson.Type.MULTI_POLYGON);
        }

        /**
         * Instantiates a {@link Builder} with the data from the {@link MultiPolygon} object.
         * All non-collection fields are shallow-copied.
         *
         * @param multiPolygon The source object.
         */
        public Builder(MultiPolygon multiPolygon) {
            // The bounding box is not passed on here, so a builder made from an existing object
            // starts without the old bbox.
            super(multiPolygon.getType(),
                CollectionUtils.safeCopy(multiPolygon.getCoordinates()),
                multiPolygon.getAdditionalFields());
        }

        /**
         * Overridden {@link GeoJsonGeometryBaseBuilder#self()}, type is the {@link MultiPolygon.Builder} subclass.
         */
        @Override
        public Builder self() {
            return this;
        }

        /**
         * Builds a new {@link MultiPolygon} object.
         */
        @Override
        public MultiPolygon build() {
            return new MultiPolygon(this);
        }

    }

}
