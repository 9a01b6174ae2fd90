/*
 * Holds the detailed form of a condition: a ConditionSnippet plus images, texts, geometry,
 * coordinates, related regions, a winter flag, referenced oois and an activity reference. Values
 * flow through the nested Builder. Jackson or a caller creates it, sets fields through the
 * @JsonProperty methods, and build() hands it to the private constructor, which reads each builder
 * field through a static accessor. newBuilder() reverses that path, seeding a Builder from an
 * instance's fields so that an edited copy can be built while the original's fields stay final.
 * Unlike Comment, every property here is stored as given, including isWinter and coordinates.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Condition.Builder.class)
public class Condition extends ConditionSnippet implements OoiDetailed {

  private final List<Image> mImages;
  private final Texts mTexts;
  private final GeoJson mGeoJson;
  private final List<CoordinatesItem> mCoordinates;
  private final List<RelatedRegion> mRegions;
  private final boolean mIsWinter;
  private final List<IdObject> mOois;
  private final IdObject mActivity;

  /**
   * Passes itself with static type Condition, so the most specific handle overload that accepts a
   * Condition is chosen at compile time.
   */
  @Override
  public void apply(OoiDetailedAction openZendeLixAction) {
    openZendeLixAction.handle(this);
  }

  /**
   * Returns the activity of this condition.
   */
  public IdObject getActivity() {
    return mActivity;
  }

  @Override
  public List<CoordinatesItem> getCoordinates() {
    return mCoordinates;
  }

  /**
   * Returns the geoJSON object, or an empty polygon if none is set.
   */
  public GeoJson getGeoJson() {
    // Never returns null: when no geometry is set, each call builds a new empty Polygon, so two
    // such calls return distinct objects.
    return mGeoJson != null ? mGeoJson : Polygon.builder().build();
  }

  /**
   * Returns the geoJSON as a string, or null if none is set.
   */
  @JsonIgnore
  public String getGeoJsonString() {
    // Unlike getGeoJson, this keeps the null case; @JsonIgnore stops Jackson from writing the
    // derived string as a separate property.
    return mGeoJson != null ? mGeoJson.asJson() : null;
  }

  @Override
  public List<Image> getImages() {
    return mImages;
  }

  /**
   * Returns the list of oois of this condition.
   */
  public List<IdObject> getOois() {
    return mOois;
  }

  /**
   * Returns the list of regions of this condition.
   */
  public List<RelatedRegion> getRegions() {
    return mRegions;
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  /**
   * The annotation keeps the JSON name "isWinter" instead of the "winter" that Jackson derives by
   * default from an is-getter.
   */
  @Override
  @JsonProperty(value = "isWinter")
  public boolean isWinter() {
    return mIsWinter;
  }

  /**
   * super(builder) runs first for the snippet fields. The four lists go through
   * CollectionUtils.safeCopy. Texts, geoJson and activity are stored as the same references the
   * builder held, and isWinter is copied as a primitive.
   */
  private Condition(Builder builder) {
    super(builder);
    mImages = CollectionUtils.safeCopy(Builder.imagesOf(builder));
    mTexts = Builder.textsOf(builder);
    mGeoJson = Builder.geoJsonOf(builder);
    mCoordinates = CollectionUtils.safeCopy(Builder.coordinatesOf(builder));
    mRegions = CollectionUtils.safeCopy(Builder.regionsOf(builder));
    mIsWinter = Builder.isWinterOf(builder);
    mOois = CollectionUtils.safeCopy(Builder.ooisOf(builder));
    mActivity = Builder.activityOf(builder);
  }

  /**
   * Returns the ooi as {@link ConditionSnippet}.<br>
   */
  @Override
  public ConditionSnippet asSnippet() {
    // Seeds ConditionSnippet's builder with this object and returns the separate snippet it
    // builds.
    return new ConditionSnippet.Builder(this).build();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * self() returns this, so fluent methods inherited from ConditionBaseBuilder keep returning this
   * concrete Builder.
   */
  public static final class Builder extends ConditionBaseBuilder<Builder, Condition> implements OoiDetailedBuilder<Builder, Condition> {

    private List<Image> mImages;
    private Texts mTexts;
    private GeoJson mGeoJson;
    private List<CoordinatesItem> mCoordinates;
    private List<RelatedRegion> mRegions;
    private boolean mIsWinter;
    private List<IdObject> mOois;
    private IdObject mActivity;

    /**
     * Starts with an empty image list so addImage works immediately; every other field is null or
     * false until set.
     */
    public Builder() {
      type(OoiType.CONDITION);
      this.mImages = new ArrayList<>();
    }

    /**
     * Set the activity of this condition.
     */
    @JsonProperty(value = "activity")
    public Builder activity(IdObject activity) {
      this.mActivity = activity;
      return this;
    }

    @JsonProperty(value = "coordinates")
    @Override
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      // The list is stored as given; it is passed through safeCopy only when build() runs.
      this.mCoordinates = coordinates;
      return this;
    }

    /**
     * Set the geoJSON object.
     */
    @JsonProperty(value = "geoJson")
    public Builder geoJson(GeoJson geoJson) {
      // If geoJson is left null, getGeoJson on the built object returns an empty Polygon and
      // getGeoJsonString returns null.
      this.mGeoJson = geoJson;
      return this;
    }

    @JsonProperty(value = "images")
    @Override
    public Builder images(List<Image> images) {
      this.mImages = images;
      return this;
    }

    @JsonProperty(value = "isWinter")
    @Override
    public Builder isWinter(boolean isWinter) {
      this.mIsWinter = isWinter;
      return this;
    }

    /**
     * Set the list of OOIs of this condition.
     */
    @JsonProperty(value = "oois")
    public Builder oois(List<IdObject> oois) {
      this.mOois = oois;
      return this;
    }

    /**
     * Set the list of regions of this condition.
     */
    @JsonProperty(value = "regions")
    public Builder regions(List<RelatedRegion> regions) {
      this.mRegions = regions;
      return this;
    }

    @Override
    public Builder self() {
      return this;
    }

    @JsonProperty(value = "texts")
    @Override
    public Builder texts(Texts texts) {
      this.mTexts = texts;
      return this;
    }

    @Override
    public Builder removeImage(Image image) {
      OoiUtils.removeImage(mImages, image);
      return this;
    }

    @Override
    public Builder addImage(Image image) {
      // Delegates with sortFlag set to true.
      return addImage(image, true);
    }

    @Override
    public Condition build() {
      return new Condition(this);
    }

    /**
     * After super(ooi) handles the snippet fields, this uses the same split as the private
     * constructor: lists go through safeCopy, other references are shared, and the boolean is
     * copied by value.
     */
    public Builder(Condition ooi) {
      super(ooi);
      mImages = CollectionUtils.safeCopy(Condition.imagesOf(ooi));
      mTexts = Condition.textsOf(ooi);
      mGeoJson = Condition.geoJsonOf(ooi);
      mCoordinates = CollectionUtils.safeCopy(Condition.coordinatesOf(ooi));
      mRegions = CollectionUtils.safeCopy(Condition.regionsOf(ooi));
      mIsWinter = Condition.isWinterOf(ooi);
      mOois = CollectionUtils.safeCopy(Condition.ooisOf(ooi));
      mActivity = Condition.activityOf(ooi);
    }

    /**
     * Read only by the private Condition constructor; the same-named accessors taking a Condition
     * serve this Builder's copying constructor.
     */
    private static IdObject activityOf(Condition.Builder builder) {
      return builder.mActivity;
    }

    private static List<CoordinatesItem> coordinatesOf(Condition.Builder builder) {
      return builder.mCoordinates;
    }

    private static GeoJson geoJsonOf(Condition.Builder builder) {
      return builder.mGeoJson;
    }

    private static List<Image> imagesOf(Condition.Builder builder) {
      return builder.mImages;
    }

    private static boolean isWinterOf(Condition.Builder builder) {
      return builder.mIsWinter;
    }

    private static List<IdObject> ooisOf(Condition.Builder builder) {
      return builder.mOois;
    }

    private static List<RelatedRegion> regionsOf(Condition.Builder builder) {
      return builder.mRegions;
    }

    private static Texts textsOf(Condition.Builder builder) {
      return builder.mTexts;
    }

    @Override
    public Builder addImage(Image image, boolean sortFlag) {
      // Passes whatever list mImages holds, including one set through images(), to OoiUtils
      // together with sortFlag.
      OoiUtils.addImage(mImages, image, sortFlag);
      return this;
    }
  }

  private static IdObject activityOf(Condition ooi) {
    return ooi.mActivity;
  }

  private static List<CoordinatesItem> coordinatesOf(Condition ooi) {
    return ooi.mCoordinates;
  }

  private static GeoJson geoJsonOf(Condition ooi) {
    return ooi.mGeoJson;
  }

  private static List<Image> imagesOf(Condition ooi) {
    return ooi.mImages;
  }

  private static boolean isWinterOf(Condition ooi) {
    return ooi.mIsWinter;
  }

  private static List<IdObject> ooisOf(Condition ooi) {
    return ooi.mOois;
  }

  private static List<RelatedRegion> regionsOf(Condition ooi) {
    return ooi.mRegions;
  }

  private static Texts textsOf(Condition ooi) {
    return ooi.mTexts;
  }
}
