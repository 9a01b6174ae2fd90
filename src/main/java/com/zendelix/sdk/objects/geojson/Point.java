package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;

/**
 * A {@link Point} is defined by a single {@link ApiLocation}.
 */
@JsonDeserialize(builder = Point.Builder.class)
public class Point extends GeoJsonGeometry<ApiLocation> {

    /**
     * Instantiates a new {@link Point.Builder}.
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
        // Same rule as the other geometries: the stored type must be POINT, not just any valid
        // geometry.
        return super.isValid()
            && (getType() == GeoJson.Type.POINT);
    }

    /**
     * Returns an {@link List} containing the {@link ApiLocation} of this object.
     */
    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates() {
        // Wraps the single location into a list so callers can treat every geometry as a sequence
        // of locations.
        return CollectionUtils.wrap(getCoordinates());
    }

    @Override
    public List<Long> joinedTimestamps() {
        // A point carries no timestamps of its own, so an empty list is returned rather than going
        // through the feature form.
        return Collections.emptyList();
    }

    /**
     * Returns a new {@link Builder} initialized with this objects data.
     *
     * @see Builder#Builder(Point)
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    private Point(Builder builder) {
        // The location is passed on as is; unlike the list-based geometries there is no collection
        // to copy.
        super(builder.mType,
            builder.mBbox,
            builder.mCoordinates,
            builder.mAdditionalFields);
    }

    /**
     * A {@link GeoJsonGeometry}.{@link Point} builder.
     */
    public static class Builder
        extends GeoJsonGeometryBaseBuilder<ApiLocation, Point.Builder, Point> {

        /**
         * Instantiates a new {@link GeoJsonGeometry}.{@link Point} builder.
         */
        public Builder() {
            type(GeoJson.Type.POINT);
        }

        /**
         * Instantiates a {@link Builder} with the data from the {@link Point} object.
         * All non-collection fields are shallow-copied.
         *
         * @param point The source object.
         */
        public Builder(Point point) {
            // The bbox is left out, so a copied builder has none until one is set again.
            super(point.getType(), point.getCoordinates(), point.getAdditionalFields());
        }

        /**
         * Overridden {@link GeoJsonGeometryBaseBuilder#self()}, type is the {@link Point.Builder} subclass.
         */
        @Override
        public Builder self() {
            return this;
        }

        /**
         * Builds a new {@link Point} object.
         */
        @Override
        public Point build() {
            return new Point(this);
        }

    }

}
