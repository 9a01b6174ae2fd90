/*
 * Models a GeoJSON FeatureCollection as an immutable list of GeoJsonFeature objects plus type,
 * optional explicit bounding box and extra top-level JSON fields. Jackson reads it through the
 * nested Builder and writes it through the annotated getters. The bounding box, coordinate and
 * timestamp queries are each answered by GeoJsonUtils over the feature list. newBuilder() seeds a
 * builder from an existing collection for copy-and-modify.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link GeoJson} FeatureCollection object.
 */
@JsonDeserialize(builder = GeoJsonFeatureCollection.Builder.class)
public class GeoJsonFeatureCollection implements GeoJson {

  private final Type mType;

  /**
   * Explicit bounding box; null unless set on the builder or read from JSON.
   */
  private final BoundingBox mBbox;

  private final List<GeoJsonFeature> mFeatures;

  private final Map<String, Object> mAdditionalFields;

  @Override
  public Type getType() {
    return mType;
  }

  @Override
  @JsonIgnore
  public BoundingBox getBbox() {
    // Without an explicit box, one is computed by GeoJsonUtils from all features on each call.
    return mBbox != null ? mBbox : GeoJsonUtils.bbox(mFeatures);
  }

  @JsonProperty("bbox")
  public double[] getBboxArray() {
    // Only an explicit bbox is serialised; a computed one is not written out.
    return mBbox != null ? mBbox.asFlatArray() : null;
  }

  @Override
  @JsonIgnore
  public boolean isValid() {
    // Valid only with the FEATURE_COLLECTION type and a non-null feature list.
    return mType == Type.FEATURE_COLLECTION && mFeatures != null;
  }

  @JsonIgnore
  public boolean isEmpty() {
    // Reads the list directly and does not first check isValid.
    return mFeatures.isEmpty();
  }

  public List<GeoJsonFeature> getFeatures() {
    return mFeatures;
  }

  public Object get(String field) {
    return getAdditionalFields().get(field);
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalFields() {
    // Returns a throwaway empty map when there are no extra fields; entries are written as
    // top-level JSON fields.
    return mAdditionalFields != null ? mAdditionalFields : new HashMap<>();
  }

  @Override
  @JsonIgnore
  public String asJson() {
    try {
      return ObjectMappers.getSharedMapper().writeValueAsString(this);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public void apply(GeoJsonAction action) {
    // Lets the action pick its collection-specific handling through the static type of this.
    action.handle(this);
  }

  @Override
  @JsonIgnore
  public ApiLocation getPoint() {
    List<ApiLocation> joinedCoordinates = joinedCoordinates();
    return joinedCoordinates != null && joinedCoordinates.size() > 0 ? joinedCoordinates.get(0) : null;
  }

  @Override
  @JsonIgnore
  public List<ApiLocation> joinedCoordinates() {
    // Coordinates of all features are joined by GeoJsonUtils; getPoint takes the first of them.
    return GeoJsonUtils.joinedCoordinates(mFeatures);
  }

  @Override
  @JsonIgnore
  public List<Long> joinedTimestamps() {
    return GeoJsonUtils.joinedTimestamps(mFeatures);
  }

  public static Builder builder() {
    return new Builder();
  }

  private GeoJsonFeatureCollection(Builder builder) {
    this.mType = builder.mType;
    this.mBbox = builder.mBbox;
    // The builder's list goes through CollectionUtils.safeCopy before being stored.
    this.mFeatures = CollectionUtils.safeCopy(builder.mFeatures);
    this.mAdditionalFields = builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty()
        ? new HashMap<>(builder.mAdditionalFields)
        : null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * The Builder-class for {@link GeoJsonFeatureCollection}.
   */
  public static final class Builder {

    private Type mType;

    private BoundingBox mBbox;

    private List<GeoJsonFeature> mFeatures;

    protected Map<String, Object> mAdditionalFields;

    public Builder() {
      // Defaults the type so a built collection passes isValid unless JSON supplies another
      // "type".
      type(Type.FEATURE_COLLECTION);
    }

    @JsonProperty("type")
    public Builder type(Type type) {
      mType = type;
      return this;
    }

    public Builder bbox(BoundingBox bbox) {
      mBbox = bbox;
      return this;
    }

    public Builder bbox(double[][] bbox) {
      mBbox = BoundingBox.create(bbox);
      return this;
    }

    /**
     * Used by Jackson for the "bbox" field, matching the flat array written by getBboxArray.
     */
    @JsonProperty("bbox")
    public Builder bbox(double[] bbox) {
      mBbox = BoundingBox.create(bbox);
      return this;
    }

    @JsonProperty("features")
    public Builder features(List<GeoJsonFeature> features) {
      mFeatures = features;
      return this;
    }

    @JsonAnySetter
    public Builder set(String key, Object value) {
      if (mAdditionalFields == null) {
        mAdditionalFields = new HashMap<>();
      }

      // Null values remove the key rather than store null.
      if (value == null) {
        mAdditionalFields.remove(key);
      } else {
        mAdditionalFields.put(key, value);
      }
      return this;
    }

    public Builder(GeoJsonFeatureCollection instance) {
      this.mType = instance.mType;
      // Unlike the feature builder's copy constructor, this one also carries over the explicit
      // bbox.
      this.mBbox = instance.mBbox;
      this.mFeatures = CollectionUtils.safeCopy(instance.mFeatures);
      this.mAdditionalFields = instance.mAdditionalFields != null && !instance.mAdditionalFields.isEmpty()
          ? new HashMap<>(instance.mAdditionalFields)
          : null;
    }

    public GeoJsonFeatureCollection build() {
      return new GeoJsonFeatureCollection(this);
    }
  }
}
