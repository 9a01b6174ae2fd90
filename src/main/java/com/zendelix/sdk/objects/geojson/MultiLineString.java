/*
 * Represents several GeoJSON lines as a list of coordinate lists, built through a nested Builder
 * that Jackson also uses for reading. Queries see the lines as one flattened list. ReverseAction
 * reverses both the order of the lines and the points within each line.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the GeoJSON specification, which defines MultiLineString as an array of LineString coordinate arrays.
 *
 * @see <a href="https://tools.ietf.org/html/rfc7946#section-3.1.5">GeoJSON MultiLineString</a>
 */
@JsonDeserialize(builder = MultiLineString.Builder.class)
public class MultiLineString extends GeoJsonGeometry<List<List<ApiLocation>>> {

    @Override
    @JsonIgnore
    public boolean isValid() {
        // The base checks must pass and the type must be MULTI_LINE_STRING.
        return super.isValid() && getType() == Type.MULTI_LINE_STRING;
    }

    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates() {
        // Concatenates the lines in order: lines [a,b] and [c] give [a,b,c]. Because
        // GeoJsonUtils.length walks this single list, it also adds the distance from b to c,
        // bridging separate lines.
        List<ApiLocation> coords = new ArrayList<>();
        for (List<ApiLocation> lineCoords : getCoordinates()) {
            coords.addAll(lineCoords);
        }
        return coords;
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
     * Builder class for {@link MultiLineString} objects.
     */
    public static class Builder
            extends GeoJsonGeometry.GeoJsonGeometryBaseBuilder<List<List<ApiLocation>>, Builder, MultiLineString> {

        public Builder() {
            type(Type.MULTI_LINE_STRING);
        }

        public Builder(MultiLineString multiLineString) {
            // The copy-builder passes the type, a copy of the outer list and the extra fields. The
            // bounding box is not among these arguments, and the inner line lists are copied only
            // as far as safeCopy copies them.
            super(multiLineString.getType(), CollectionUtils.safeCopy(multiLineString.getCoordinates()), multiLineString.getAdditionalFields());
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public MultiLineString build() {
            return new MultiLineString(this);
        }

    }

    private MultiLineString(Builder builder) {
        super(builder.mType, builder.mBbox, CollectionUtils.safeCopy(builder.mCoordinates), builder.mAdditionalFields);
    }

    /**
     * Returns a {@link Builder} for building {@link MultiLineString} objects.
     *
     * @return a new Builder object
     */
    public static Builder builder() {
        return new Builder();
    }
}
