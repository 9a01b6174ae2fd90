/*
 * Models a GeoJSON Feature as an immutable value holding a type, an optional explicit bounding
 * box, one geometry, a Jackson ObjectNode of properties and any extra top-level JSON fields.
 * Jackson reads it through the nested Builder, where each named JSON field maps to a builder
 * method and unknown fields go to set, and writes it through the annotated getters. Coordinate and
 * bounding-box queries delegate to the geometry, while timestamps are read from the "times"
 * property. Instances come only from Builder.build(), and newBuilder() seeds a builder from an
 * existing feature for copy-and-modify.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link GeoJson} Feature object.
 */
@JsonDeserialize(builder = GeoJsonFeature.Builder.class)
public class GeoJsonFeature implements GeoJson {

  private final Type mType;

  /**
   * Explicit bounding box as given to the builder; null when none was set, in which case one is
   * derived on demand from the geometry.
   */
  private final BoundingBox mBbox;

  private final GeoJsonGeometry<?> mGeometry;

  /**
   * Owned deep copy of the builder's properties, so later builder edits do not reach this feature;
   * may be null.
   */
  private final ObjectNode mProperties;

  /**
   * Extra JSON fields not mapped to a known property; an empty map is stored as null.
   */
  private final Map<String, Object> mAdditionalFields;

  @Override
  public Type getType() {
    return mType;
  }

  @Override
  @JsonIgnore
  public BoundingBox getBbox() {
    // Falls back to the geometry's bbox, which in turn is computed from its coordinates when the
    // geometry has no explicit one.
    return mBbox != null ? mBbox : mGeometry.getBbox();
  }

  @JsonProperty("bbox")
  public double[] getBboxArray() {
    // Only an explicit bbox is written to JSON, as a flat array; a derived one is never
    // serialised, because getBbox is ignored by Jackson.
    return mBbox != null ? mBbox.asFlatArray() : null;
  }

  @Override
  @JsonIgnore
  public boolean isValid() {
    return mType == Type.FEATURE && mGeometry != null;
  }

  @JsonIgnore
  public boolean isEmpty() {
    // The isValid check comes first, so a null geometry short-circuits to true instead of being
    // dereferenced.
    return !isValid() || mGeometry.isEmpty();
  }

  public ObjectNode getProperties() {
    return mProperties;
  }

  public GeoJsonGeometry<?> getGeometry() {
    return mGeometry;
  }

  public Object get(String field) {
    return getAdditionalFields().get(field);
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalFields() {
    // A fresh empty map is returned when there are no extra fields, so changes to the returned map
    // are not kept; as the any-getter, each entry is written as a top-level JSON field.
    return mAdditionalFields != null ? mAdditionalFields : new HashMap<>();
  }

  @Override
  @JsonIgnore
  public String asJson() {
    try {
      // Uses the shared mapper, so the output follows the same annotations Jackson uses for
      // reading; a failure is printed and null is returned.
      return ObjectMappers.getSharedMapper().writeValueAsString(this);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public void apply(GeoJsonAction action) {
    // Double dispatch: passing this typed as GeoJsonFeature lets the action pick its
    // feature-specific handling.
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
    List<ApiLocation> joinedCoordinates = mGeometry.joinedCoordinates();
    // A null list from the geometry becomes an empty list, so getPoint and other callers can
    // iterate safely.
    return joinedCoordinates != null ? joinedCoordinates : new ArrayList<>();
  }

  /**
   * The timestamps are read from the "times" property of this feature.
   */
  @Override
  @JsonIgnore
  public List<Long> joinedTimestamps() {
    List<Long> timestamps = new ArrayList<>();
    try {
      // Converts the "times" property node into a list of longs; a missing node, a null properties
      // object or a failed conversion leaves either null or the caught exception, and in both
      // cases an empty list is returned.
      timestamps = ObjectMappers.getSharedMapper()
          .convertValue(mProperties.get("times"), new TypeReference<List<Long>>() {});
    } catch (Exception e) {
      e.printStackTrace();
    }
    return timestamps != null ? timestamps : new ArrayList<>();
  }

  public static Builder builder() {
    return new Builder();
  }

  private GeoJsonFeature(Builder builder) {
    this.mType = builder.mType;
    this.mBbox = builder.mBbox;
    this.mGeometry = builder.mGeometry;
    // Deep copy so the builder can keep being mutated or reused after build without changing this
    // instance.
    this.mProperties = builder.mProperties != null ? builder.mProperties.deepCopy() : null;
    // Empty additional-field maps collapse to null, which getAdditionalFields turns back into an
    // empty map.
    this.mAdditionalFields = builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty()
        ? new HashMap<>(builder.mAdditionalFields)
        : null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * The Builder-class for {@link GeoJsonFeature}.
   */
  public static final class Builder {

    private Type mType;

    private BoundingBox mBbox;

    private GeoJsonGeometry<?> mGeometry;

    private ObjectNode mProperties;

    protected Map<String, Object> mAdditionalFields;

    public Builder() {
      // Defaults the type to FEATURE, so isValid holds for built instances unless a different
      // "type" is read from JSON or set explicitly.
      type(Type.FEATURE);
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
     * The flat-array overload is the one Jackson uses for the "bbox" field, mirroring
     * getBboxArray.
     */
    @JsonProperty("bbox")
    public Builder bbox(double[] bbox) {
      mBbox = BoundingBox.create(bbox);
      return this;
    }

    @JsonProperty("geometry")
    public Builder geometry(GeoJsonGeometry<?> geometry) {
      mGeometry = geometry;
      return this;
    }

    @JsonProperty("properties")
    public Builder properties(ObjectNode properties) {
      mProperties = properties;
      return this;
    }

    public Builder addProperty(String propertyKey, String propertyValue) {
      if (mProperties == null) {
        // Lazily creates the properties object from the shared mapper on first add; put then
        // overwrites any existing value under the same key.
        mProperties = ObjectMappers.getSharedMapper().createObjectNode();
      }
      mProperties.put(propertyKey, propertyValue);
      return this;
    }

    public Builder addProperty(String propertyKey, int propertyValue) {
      if (mProperties == null) {
        mProperties = ObjectMappers.getSharedMapper().createObjectNode();
      }
      mProperties.put(propertyKey, propertyValue);
      return this;
    }

    public Builder addProperty(String propertyKey, double propertyValue) {
      if (mProperties == null) {
        mProperties = ObjectMappers.getSharedMapper().createObjectNode();
      }
      mProperties.put(propertyKey, propertyValue);
      return this;
    }

    public Builder addProperty(String propertyKey, float propertyValue) {
      if (mProperties == null) {
        mProperties = ObjectMappers.getSharedMapper().createObjectNode();
      }
      mProperties.put(propertyKey, propertyValue);
      return this;
    }

    public Builder addProperty(String propertyKey, long propertyValue) {
      if (mProperties == null) {
        mProperties = ObjectMappers.getSharedMapper().createObjectNode();
      }
      mProperties.put(propertyKey, propertyValue);
      return this;
    }

    public Builder addProperty(String propertyKey, boolean propertyValue) {
      if (mProperties == null) {
        mProperties = ObjectMappers.getSharedMapper().createObjectNode();
      }
      mProperties.put(propertyKey, propertyValue);
      return this;
    }

    public Builder addProperty(String propertyKey, JsonNode propertyValue) {
      if (mProperties == null) {
        mProperties = ObjectMappers.getSharedMapper().createObjectNode();
      }
      // set stores the node itself rather than a copy; the deep copy in the constructor detaches
      // it only at build time.
      mProperties.set(propertyKey, propertyValue);
      return this;
    }

    public Builder removeProperty(String propertyKey) {
      if (mProperties != null) {
        // No-op when no properties exist yet.
        mProperties.remove(propertyKey);
      }
      return this;
    }

    @JsonAnySetter
    public Builder set(String key, Object value) {
      if (mAdditionalFields == null) {
        mAdditionalFields = new HashMap<>();
      }

      // A null value deletes the key instead of storing null, so set(key, null) removes a
      // previously added field.
      if (value == null) {
        mAdditionalFields.remove(key);
      } else {
        mAdditionalFields.put(key, value);
      }
      return this;
    }

    public Builder(GeoJsonFeature instance) {
      this.mType = instance.mType;
      this.mGeometry = instance.mGeometry;
      // Properties are deep-copied and extra fields shallow-copied, so edits through the new
      // builder do not affect the source feature; the geometry is shared by reference.
      this.mProperties = instance.mProperties != null ? instance.mProperties.deepCopy() : null;
      this.mAdditionalFields = instance.mAdditionalFields != null && !instance.mAdditionalFields.isEmpty()
          ? new HashMap<>(instance.mAdditionalFields)
          : null;
    }

    public GeoJsonFeature build() {
      return new GeoJsonFeature(this);
    }
  }
}
