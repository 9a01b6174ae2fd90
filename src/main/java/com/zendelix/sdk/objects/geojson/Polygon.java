package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link GeoJsonGeometry}.{@link Polygon} is defined by a list of rings where each ring consists of various {@link ApiLocation}s.
 */
@JsonDeserialize(builder = Polygon.Builder.class)
public class Polygon extends GeoJsonGeometry<List<List<ApiLocation>>> {

    /**
     * Instantiates a new {@link Polygon.Builder}.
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
        // Rejects an object whose type was changed away from POLYGON on the builder or in the
        // parsed JSON.
        return super.isValid()
            && (getType() == GeoJson.Type.POLYGON);
    }

    /**
     * Returns the {@link ApiLocation}s of all rings of this object as a simple list.
     */
    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates() {
        List<ApiLocation> joinedCoordinates = new ArrayList<>();
        // Each element is a ring; the first is normally the outer boundary and the rest are holes,
        // all joined in their stored order.
        for (List<ApiLocation> hole : this.getCoordinates()) {
            joinedCoordinates.addAll(hole);
        }

        return joinedCoordinates;
    }

    @Override
    public List<Long> joinedTimestamps() {
        // Delegates to the feature form, as MultiPolygon does.
        return asFeature().joinedTimestamps();
    }

    /**
     * Returns a new {@link Builder} initialized with this objects data.
     *
     * @see Builder#Builder(Polygon)
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    private Polygon(Builder builder) {
        // Coordinates are copied with CollectionUtils.safeCopy so that later edits to the
        // builder's rings stay out of the built object.
        super(builder.mType,
            builder.mBbox,
            CollectionUtils.safeCopy(builder.mCoordinates),
            builder.mAdditionalFields);
    }

    /**
     * A {@link GeoJsonGeometry}.{@link Polygon} builder.
     */
    public static class Builder
        extends GeoJsonGeometryBaseBuilder<List<List<ApiLocation>>, Polygon.Builder, Polygon> {

        /**
         * Instantiates a new {@link GeoJsonGeometry}.{@link Polygon} builder.
         */
        public Builder() {
            type(GeoJson.Type.POLYGON);
        }

        /**
         * Instantiates a {@link Builder} with the data from the {@link Polygon} object.
         * All non-collection fields are shallow-copied.
         *
         * @param polygon The source object.
         */
        public Builder(Polygon polygon) {
            // Only type, coordinates and additional fields are carried over; the bbox starts
            // unset.
            super(polygon.getType(),
                CollectionUtils.safeCopy(polygon.getCoordinates()),
                polygon.getAdditionalFields());
        }

        /**
         * Overridden {@link GeoJsonGeometryBaseBuilder#self()}, type is the {@link Polygon.Builder} subclass.
         */
        @Override
        public Builder self() {
            return this;
        }

        /**
         * Builds a new {@link Polygon} object.
         */
        @Override
        public Polygon build() {
            return new Polygon(this);
        }

    }

}
