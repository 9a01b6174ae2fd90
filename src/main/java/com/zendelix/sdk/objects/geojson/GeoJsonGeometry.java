package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All possible {@link GeoJson} geometry objects with generic coordinate type. For configuration
 * and creation of an instance, see the {@link GeoJsonGeometry.GeoJsonGeometryBaseBuilder} base
 * builder and its implementations.
 *
 */
@JsonSubTypes({
    // Same type-name mapping as GeoJson, but limited to the six coordinate-bearing geometries;
    // GeometryCollection is not listed.
    @JsonSubTypes.Type(name = "Point", value = Point.class),
    @JsonSubTypes.Type(name = "LineString", value = LineString.class),
    @JsonSubTypes.Type(name = "Polygon", value = Polygon.class),

    @JsonSubTypes.Type(name = "MultiPoint", value = MultiPoint.class),
    @JsonSubTypes.Type(name = "MultiLineString", value = MultiLineString.class),
    @JsonSubTypes.Type(name = "MultiPolygon", value = MultiPolygon.class)
})
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type",
    defaultImpl = NoClass.class,
    visible = true)
public abstract class GeoJsonGeometry<T> implements GeoJson {

  private final Type mType;

  private final BoundingBox mBbox;

  private final T mCoordinates;

  private final Map<String, Object> mAdditionalFields;

  @Override
  public Type getType() {
    return mType;
  }

  @JsonIgnore
  public BoundingBox getBbox() {
    // With no explicit bbox the box is computed from every coordinate, which is recomputed on each
    // call.
    return mBbox != null ? mBbox : BoundingBox.builder().points(joinedCoordinates()).build();
  }

  @JsonProperty("bbox")
  public double[] getBboxArray() {
    return mBbox != null ? mBbox.asFlatArray() : null;
  }

  public T getCoordinates() {
    return mCoordinates;
  }

  @JsonIgnore
  public boolean isValid() {
    // Only the six coordinate geometry types are valid; Feature, FeatureCollection and
    // GeometryCollection are rejected even when coordinates are present.
    boolean validGeometryType = mType == Type.POINT || mType == Type.LINE_STRING || mType == Type.POLYGON
        || mType == Type.MULTI_POINT || mType == Type.MULTI_LINE_STRING || mType == Type.MULTI_POLYGON;
    return validGeometryType && mCoordinates != null;
  }

  @JsonIgnore
  public boolean isEmpty() {
    // This is true when the geometry is invalid or has no coordinates, so a valid geometry
    // without coordinates is also reported as empty.
    return !isValid() || joinedCoordinates().isEmpty();
  }

  public Object get(String field) {
    return getAdditionalFields().get(field);
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalFields() {
    return mAdditionalFields != null ? mAdditionalFields : new HashMap<>();
  }

  public GeoJsonGeometry(Type type, BoundingBox bbox, T coordinates, Map<String, Object> additionalFields) {
    this.mType = type;
    this.mBbox = bbox;
    this.mCoordinates = coordinates;
    // An empty extra-fields map is stored as null; getAdditionalFields then returns a new empty
    // map.
    this.mAdditionalFields = additionalFields != null && !additionalFields.isEmpty() ? new HashMap<>(additionalFields) : null;
  }

  /**
   * Creates new GeoJsonFeature out of the current geometry and the given properties.
   *
   * @param properties The properties node object to add to the feature.
   * @return The new GeoJsonFeature
   */
  @JsonIgnore
  public GeoJsonFeature asFeature(ObjectNode properties) {
    // getBbox() stores the derived bbox in the feature, so that bbox is also serialised with it.
    return GeoJsonFeature.builder()
        .geometry(this)
        .bbox(getBbox())
        .properties(properties)
        .build();
  }

  /**
   * Creates automatically a {@link GeoJsonFeature} out of the current geometry,
   * creating the properties node from a possibly existing "properties" field in this
   * geometry.
   *
   * @return A new GeoJsonFeature
   */
  @JsonIgnore
  public GeoJsonFeature asFeature() {
    // A "properties" entry that Jackson collected as an unknown field is turned into a JSON tree
    // for the feature. If its value isn't an object, valueToTree can fail.
    Object propertiesObject = getAdditionalFields().get("properties");
    ObjectNode properties = null;
    if (propertiesObject != null) {
      properties = ObjectMappers.getSharedMapper().valueToTree(propertiesObject);
    }

    return asFeature(properties);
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
  @JsonIgnore
  public ApiLocation getPoint() {
    List<ApiLocation> joinedCoordinates = joinedCoordinates();
    return joinedCoordinates != null && joinedCoordinates.size() > 0 ? joinedCoordinates.get(0) : null;
  }

  /**
   * Base class for all {@link GeoJsonGeometry}-Builders.
   *
   * @param <T> The parametric type of coordinates
   * @param <B> The type of concrete {@link GeoJsonGeometryBaseBuilder}
   * @param <V> The parametric type of generate result concrete {@link GeoJsonGeometry}
   *        object
   */
  public abstract static class GeoJsonGeometryBaseBuilder<T, B extends GeoJsonGeometryBaseBuilder<T, B, V>, V extends GeoJsonGeometry<T>> {

    protected Type mType;

    protected BoundingBox mBbox;

    protected T mCoordinates;

    protected Map<String, Object> mAdditionalFields;

    public GeoJsonGeometryBaseBuilder() {

    }

    /**
     * The bbox is left unset, so built geometries derive it from their coordinates unless bbox()
     * is also called.
     */
    public GeoJsonGeometryBaseBuilder(Type type, T coordinates, Map<String, Object> additionalFields) {
      this.mType = type;
      this.mCoordinates = coordinates;
      this.mAdditionalFields = additionalFields != null && !additionalFields.isEmpty()
          ? new HashMap<>(additionalFields)
          : null;
    }

    public B bbox(BoundingBox bbox) {
      mBbox = bbox;
      return self();
    }

    public B bbox(double[][] bbox) {
      mBbox = BoundingBox.create(bbox);
      return self();
    }

    @JsonProperty("bbox")
    public B bbox(double[] bbox) {
      mBbox = BoundingBox.create(bbox);
      return self();
    }

    @JsonProperty("coordinates")
    public B coordinates(T coordinates) {
      mCoordinates = coordinates;
      return self();
    }

    @JsonAnySetter
    public B set(String key, Object value) {
      if (mAdditionalFields == null) {
        mAdditionalFields = new HashMap<>();
      }

      if (value == null) {
        mAdditionalFields.remove(key);
      } else {
        mAdditionalFields.put(key, value);
      }
      return self();
    }

    @JsonProperty("type")
    public B type(Type type) {
      mType = type;
      return self();
    }

    public abstract V build();

    /**
     * Returns the concrete builder type so that chained calls keep the subclass methods available.
     */
    public abstract B self();
  }

}
