/*
 * Models a GeoJSON geometry collection as an immutable holder of member geometries, an optional
 * bounding box and any extra JSON members, created only through its nested Builder. Coordinate,
 * timestamp and bounds queries hand the member list to GeoJsonUtils, while apply passes the
 * collection itself to a GeoJsonAction visitor; that is how GeoJsonUtils merges, normalizes,
 * reverses it or reads its meta member. The copy-builder and the private constructor both copy the
 * list and the map, and both store an empty extra-field map as null.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the GeoJSON specification <a href="https://tools.ietf.org/html/rfc7946#section-3.3">
 * GeoJSON Geometry Collection</a>.
 */
public class GeometryCollection implements GeoJson {

    private final Type mType;

    private final List<GeoJsonGeometry<?>> mGeometries;

    private final BoundingBox mBbox;

    private final Map<String, Object> mAdditionalFields;

    /**
     * The any-getter writes each extra member as a top-level JSON field. When none were set, a new
     * empty map is returned, so changes made to that map are not kept in the object.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalFields() {
        if (mAdditionalFields == null) {
            return new HashMap<>();
        }

        return mAdditionalFields;
    }

    /**
     * GeoJsonUtils.getMetaValue reaches this through MetaExtractorAction with the key "meta". A
     * key that is absent gives null.
     */
    public Object get(String key) {
        return getAdditionalFields().get(key);
    }

    @Override
    public BoundingBox getBbox() {
        // An explicit box takes precedence. Otherwise the box is derived from the members through
        // GeoJsonUtils.bbox, which skips null geometries and invalid boxes and returns null when
        // none remain.
        return mBbox == null ? GeoJsonUtils.bbox(mGeometries) : mBbox;
    }

    @Override
    @JsonIgnore
    public String asJson() {
        // If serialization fails, the stack trace is printed and the method returns null instead
        // of throwing.
        try {
            return ObjectMappers.getSharedMapper().writeValueAsString(this);
        } catch (JsonProcessingException jpe) {
            jpe.printStackTrace();
        }

        return null;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // Validity checks the stored type, while getType always reports GEOMETRY_COLLECTION
        // whatever type the builder set.
        return mType == Type.GEOMETRY_COLLECTION && mGeometries != null;
    }

    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates() {
        return GeoJsonUtils.joinedCoordinates(mGeometries);
    }

    @Override
    @JsonIgnore
    public List<Long> joinedTimestamps() {
        return GeoJsonUtils.joinedTimestamps(mGeometries);
    }

    @Override
    @JsonIgnore
    public ApiLocation getPoint() {
        List<ApiLocation> coordinates = joinedCoordinates();
        // Because joinedCoordinates concatenates the members in order, this gives the first
        // coordinate of the earliest member that has one. An empty list gives null.
        if (coordinates == null || coordinates.size() <= 0) {
            return null;
        }

        return coordinates.get(0);
    }

    @Override
    public Type getType() {
        return Type.GEOMETRY_COLLECTION;
    }

    /**
     * Returns the {@link GeoJsonGeometry} objects in this collection.
     *
     * @return a List of {@link GeoJsonGeometry} objects
     */
    public List<GeoJsonGeometry<?>> getGeometries() {
        return mGeometries;
    }

    @Override
    public void apply(GeoJsonAction action) {
        // Overload resolution picks handle(GeometryCollection). The default adapter does nothing
        // there, so an action must override that method to see the members.
        action.handle(this);
    }

    /**
     * Returns a new instance of {@link Builder} with the properties of the current
     * {@link GeometryCollection}.
     *
     * @return a Builder object
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns a {@link Builder} for building {@link GeometryCollection} objects.
     *
     * @return a new Builder object
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder helper class for {@link GeoJson} {@link GeometryCollection} objects.
     */
    public static class Builder {

        private Type mType;

        private List<GeoJsonGeometry<?>> mGeometries;

        private BoundingBox mBbox;

        protected Map<String, Object> mAdditionalFields;

        /**
         * Creates a new {@link Builder} instance.
         */
        public Builder() {
            type(Type.GEOMETRY_COLLECTION);
        }

        /**
         * Creates a new {@link Builder} with the properties of the {@link GeometryCollection} object.
         *
         * @param geometryCollection The GeometryCollection
         */
        public Builder(GeometryCollection geometryCollection) {
            mType = geometryCollection.mType;
            mGeometries = CollectionUtils.safeCopy(geometryCollection.mGeometries);
            mBbox = geometryCollection.mBbox;
            // The extra fields are copied into a new map, so edits made through set do not reach
            // the source object.
            mAdditionalFields = geometryCollection.mAdditionalFields == null || geometryCollection.mAdditionalFields.isEmpty() ? null
                    : new HashMap<>(geometryCollection.mAdditionalFields);
        }

        @JsonProperty("type")
        public Builder type(Type type) {
            mType = type;
            return this;
        }

        @JsonProperty("geometries")
        public Builder geometries(List<GeoJsonGeometry<?>> geometries) {
            mGeometries = geometries;
            return this;
        }

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            mBbox = bbox;
            return this;
        }

        @JsonAnySetter
        public Builder set(String key, Object value) {
            // The map is created lazily. A null value removes the key instead of storing it:
            // set("meta", m) followed by set("meta", null) leaves an empty map, which build then
            // stores as null.
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }
            if (value == null) {
                mAdditionalFields.remove(key);
            } else {
                mAdditionalFields.put(key, value);
            }
            return this;
        }

        public GeometryCollection build() {
            return new GeometryCollection(this);
        }
    }

    private GeometryCollection(Builder builder) {
        mType = builder.mType;
        mGeometries = CollectionUtils.safeCopy(builder.mGeometries);
        mBbox = builder.mBbox;
        mAdditionalFields = builder.mAdditionalFields == null || builder.mAdditionalFields.isEmpty() ? null
                : new HashMap<>(builder.mAdditionalFields);
    }
}
