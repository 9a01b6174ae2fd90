package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.Validatable;

import java.util.List;

/**
 * Base interface for all GeoJSON objects.
 */
@JsonSubTypes({
    // The names here must match the raw values of Type, since Jackson picks the class by the
    // "type" property read from the JSON.
    @JsonSubTypes.Type(name = "Feature", value = GeoJsonFeature.class),
    @JsonSubTypes.Type(name = "FeatureCollection", value = GeoJsonFeatureCollection.class),

    @JsonSubTypes.Type(name = "GeometryCollection", value = GeometryCollection.class),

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
public interface GeoJson extends Validatable {
  /**
   * All possible values for the "type" field of the GeoJson.
   */
  public static enum Type {
    /**
     * The JsonProperty names let Jackson read and write the raw GeoJSON strings instead of the
     * Java constant names.
     */
    @JsonProperty("Feature")
    FEATURE("Feature"),

    @JsonProperty("FeatureCollection")
    FEATURE_COLLECTION("FeatureCollection"),

    @JsonProperty("GeometryCollection")
    GEOMETRY_COLLECTION("GeometryCollection"),

    @JsonProperty("Point")
    POINT("Point"),

    @JsonProperty("LineString")
    LINE_STRING("LineString"),

    @JsonProperty("Polygon")
    POLYGON("Polygon"),

    @JsonProperty("MultiPoint")
    MULTI_POINT("MultiPoint"),

    @JsonProperty("MultiLineString")
    MULTI_LINE_STRING("MultiLineString"),

    @JsonProperty("MultiPolygon")
    MULTI_POLYGON("MultiPolygon");

    /**
     * Case-sensitive value that from() matches against, for example "LineString" but not
     * "linestring".
     */
    public final String mRawValue;

    private Type(String rawValue) {
      this.mRawValue = rawValue;
    }

    /**
     * Exact, case-sensitive lookup by raw value; a null or unknown string gives null rather than
     * an exception, so callers must check the result.
     */
    public static Type from(String string) {
      for (Type type : Type.values()) {
        if (type.mRawValue.equals(string)) {
          return type;
        }
      }

      return null;
    }
  }

  /**
   * The value of the "type" field of this geo json object.
   */
  public Type getType();

  /**
   * The bounding box of this geo json object.
   */
  @JsonIgnore
  public BoundingBox getBbox();

  /**
   * Returns the first coordinate this object contains, {@code null} if there is none.
   */
  @JsonIgnore
  public ApiLocation getPoint();

  /**
   * Returns all coordinates this objects contains
   */
  @JsonIgnore
  public List<ApiLocation> joinedCoordinates();

  /**
   * Returns all timestamps this objects contains, as long number.
   */
  @JsonIgnore
  public List<Long> joinedTimestamps();

  /**
   *
   * @return The string representation of this object as JSON, {@code null} if serialisation
   * fails.
   */
  @JsonIgnore
  public String asJson();

  // Double dispatch: each implementation passes itself to the matching handle overload of the
  // action.
  public void apply(GeoJsonAction action);
}
