/*
 * Holds the detailed form of a cross-country ski run: a CrossCountrySkiRunSnippet plus geometry,
 * summer and winter flags, floodlight, snowmaking and timekeeping flags, images, texts and
 * coordinates. The nested Builder collects these values through @JsonProperty setters, called
 * either by callers or by Jackson, which creates the builder with its no-argument constructor and
 * then calls build(). build() passes the builder to the private constructor, which reads each
 * field through a static accessor. newBuilder() seeds a Builder from an existing instance so that
 * an edited copy can be made. The summer and winter flags are independent, and no code here ties
 * one to the other.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = CrossCountrySkiRun.Builder.class)
public class CrossCountrySkiRun extends CrossCountrySkiRunSnippet implements WinterSportsTrackOoiDetailed {

  /**
   * getGeoJson returns this unchanged, so unlike Condition a missing geometry reaches callers as
   * null.
   */
  private final GeoJson mGeoJson;
  private final boolean mIsSummer;
  private final boolean mHasFloodlight;
  private final boolean mHasSnowmaking;
  private final boolean mHasTimekeeping;
  private final boolean mIsWinter;
  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;

  /**
   * super(builder) must run first to fill the snippet fields. Images and coordinates pass through
   * CollectionUtils.safeCopy, geoJson and texts keep the builder's references, and the five
   * booleans are copied as primitives, false if never set.
   */
  private CrossCountrySkiRun(Builder builder) {
    super(builder);

    mGeoJson = Builder.geoJsonOf(builder);
    mIsSummer = Builder.isSummerOf(builder);
    mHasFloodlight = Builder.hasFloodlightOf(builder);
    mHasSnowmaking = Builder.hasSnowmakingOf(builder);
    mHasTimekeeping = Builder.hasTimekeepingOf(builder);
    mIsWinter = Builder.isWinterOf(builder);
    mImages = CollectionUtils.safeCopy(Builder.imagesOf(builder));
    mTexts = Builder.textsOf(builder);
    mCoordinates = CollectionUtils.safeCopy(Builder.coordinatesOf(builder));
  }

  /**
   * Passes itself with static type CrossCountrySkiRun, so the most specific handle overload that
   * accepts it is chosen at compile time.
   */
  @Override
  public void apply(OoiDetailedAction openZendeLixAction) {
    openZendeLixAction.handle(this);
  }

  @Override
  public List<CoordinatesItem> getCoordinates() {
    return mCoordinates;
  }

  /**
   * geoJSON.
   */
  @Override
  public GeoJson getGeoJson() {
    return mGeoJson;
  }

  @Override
  public List<Image> getImages() {
    return mImages;
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  /**
   * Has floodlight.
   */
  @JsonProperty(value = "hasFloodlight")
  public boolean hasFloodlight() {
    // Jackson does not treat a "has" prefix as a getter, so the @JsonProperty annotations on the
    // three has-getters are what put these flags into JSON.
    return mHasFloodlight;
  }

  /**
   * Has snowmaking.
   */
  @JsonProperty(value = "hasSnowmaking")
  public boolean hasSnowmaking() {
    return mHasSnowmaking;
  }

  /**
   * Has timekeeping.
   */
  @JsonProperty(value = "hasTimekeeping")
  public boolean hasTimekeeping() {
    return mHasTimekeeping;
  }

  /**
   * Summer flag.
   */
  @JsonProperty(value = "isSummer")
  public boolean isSummer() {
    // This flag is independent of isWinter, so a run can report both or neither.
    return mIsSummer;
  }

  /**
   * The annotation keeps the JSON name "isWinter", which Jackson would otherwise shorten to
   * "winter".
   */
  @Override
  @JsonProperty(value = "isWinter")
  public boolean isWinter() {
    return mIsWinter;
  }

  /**
   * Returns the ooi as {@link CrossCountrySkiRunSnippet}.
   */
  @Override
  public CrossCountrySkiRunSnippet asSnippet() {
    // Seeds the snippet's own builder with this object and returns the separate
    // CrossCountrySkiRunSnippet it builds.
    return new CrossCountrySkiRunSnippet.Builder(this).build();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * self() returns this, so fluent methods inherited from CrossCountrySkiRunBaseBuilder keep
   * returning this concrete Builder.
   */
  public static final class Builder extends CrossCountrySkiRunBaseBuilder<Builder, CrossCountrySkiRun> implements OoiDetailedBuilder<Builder, CrossCountrySkiRun> {

    private GeoJson mGeoJson;
    private boolean mIsSummer;
    private boolean mHasFloodlight;
    private boolean mHasSnowmaking;
    private boolean mHasTimekeeping;
    private boolean mIsWinter;
    private List<Image> mImages;
    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;

    /**
     * Starts with an empty image list so addImage works at once; the other fields stay null or
     * false until set.
     */
    public Builder() {
      type(OoiType.CROSS_COUNTRY_SKI_RUN);
      this.mImages = new ArrayList<>();
    }

    @JsonProperty(value = "coordinates")
    @Override
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      // The list is stored as given; build() then passes it through safeCopy.
      this.mCoordinates = coordinates;
      return this;
    }

    /**
     * geoJSON.
     */
    @JsonProperty(value = "geoJson")
    public Builder geoJson(GeoJson geoJson) {
      // A null value is stored as is, and the built run keeps it rather than substituting an empty
      // shape.
      this.mGeoJson = geoJson;
      return this;
    }

    /**
     * Has floodlight.
     */
    @JsonProperty(value = "hasFloodlight")
    public Builder hasFloodlight(boolean hasFloodlight) {
      // The annotations on each has-setter name the JSON key that Jackson maps onto that setter
      // during deserialization.
      this.mHasFloodlight = hasFloodlight;
      return this;
    }

    /**
     * Has snowmaking.
     */
    @JsonProperty(value = "hasSnowmaking")
    public Builder hasSnowmaking(boolean hasSnowmaking) {
      this.mHasSnowmaking = hasSnowmaking;
      return this;
    }

    /**
     * Has timekeeping.
     */
    @JsonProperty(value = "hasTimekeeping")
    public Builder hasTimekeeping(boolean hasTimekeeping) {
      this.mHasTimekeeping = hasTimekeeping;
      return this;
    }

    @JsonProperty(value = "images")
    @Override
    public Builder images(List<Image> images) {
      this.mImages = images;
      return this;
    }

    /**
     * Summer flag.
     */
    @JsonProperty(value = "isSummer")
    public Builder isSummer(boolean isSummer) {
      this.mIsSummer = isSummer;
      return this;
    }

    @JsonProperty(value = "isWinter")
    @Override
    public Builder isWinter(boolean isWinter) {
      // Setting this flag never touches isSummer; the two setters are independent.
      this.mIsWinter = isWinter;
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
    public CrossCountrySkiRun build() {
      return new CrossCountrySkiRun(this);
    }

    /**
     * After super(ooi) handles the snippet fields, lists go through safeCopy, geoJson and texts
     * become shared references, and booleans are copied by value.
     */
    public Builder(CrossCountrySkiRun ooi) {
      super(ooi);

      mGeoJson = CrossCountrySkiRun.geoJsonOf(ooi);
      mIsSummer = CrossCountrySkiRun.isSummerOf(ooi);
      mHasFloodlight = CrossCountrySkiRun.hasFloodlightOf(ooi);
      mHasSnowmaking = CrossCountrySkiRun.hasSnowmakingOf(ooi);
      mHasTimekeeping = CrossCountrySkiRun.hasTimekeepingOf(ooi);
      mIsWinter = CrossCountrySkiRun.isWinterOf(ooi);
      mImages = CollectionUtils.safeCopy(CrossCountrySkiRun.imagesOf(ooi));
      mTexts = CrossCountrySkiRun.textsOf(ooi);
      mCoordinates = CollectionUtils.safeCopy(CrossCountrySkiRun.coordinatesOf(ooi));
    }

    /**
     * Read only by the private constructor; the accessors below that take a CrossCountrySkiRun
     * serve this Builder's copying constructor.
     */
    private static List<CoordinatesItem> coordinatesOf(Builder builder) {
      return builder.mCoordinates;
    }

    private static GeoJson geoJsonOf(Builder builder) {
      return builder.mGeoJson;
    }

    private static boolean hasFloodlightOf(Builder builder) {
      return builder.mHasFloodlight;
    }

    private static boolean hasSnowmakingOf(Builder builder) {
      return builder.mHasSnowmaking;
    }

    private static boolean hasTimekeepingOf(Builder builder) {
      return builder.mHasTimekeeping;
    }

    private static List<Image> imagesOf(Builder builder) {
      return builder.mImages;
    }

    private static boolean isSummerOf(Builder builder) {
      return builder.mIsSummer;
    }

    private static boolean isWinterOf(Builder builder) {
      return builder.mIsWinter;
    }

    private static Texts textsOf(Builder builder) {
      return builder.mTexts;
    }

    @Override
    public Builder addImage(Image image, boolean sortFlag) {
      // Works on whatever list mImages holds, including one set by images(), and forwards sortFlag
      // to OoiUtils.
      OoiUtils.addImage(mImages, image, sortFlag);
      return this;
    }
  }

  private static List<CoordinatesItem> coordinatesOf(CrossCountrySkiRun ooi) {
    return ooi.mCoordinates;
  }

  private static GeoJson geoJsonOf(CrossCountrySkiRun ooi) {
    return ooi.mGeoJson;
  }

  private static boolean hasFloodlightOf(CrossCountrySkiRun ooi) {
    return ooi.mHasFloodlight;
  }

  private static boolean hasSnowmakingOf(CrossCountrySkiRun ooi) {
    return ooi.mHasSnowmaking;
  }

  private static boolean hasTimekeepingOf(CrossCountrySkiRun ooi) {
    return ooi.mHasTimekeeping;
  }

  private static List<Image> imagesOf(CrossCountrySkiRun ooi) {
    return ooi.mImages;
  }

  private static boolean isSummerOf(CrossCountrySkiRun ooi) {
    return ooi.mIsSummer;
  }

  private static boolean isWinterOf(CrossCountrySkiRun ooi) {
    return ooi.mIsWinter;
  }

  private static Texts textsOf(CrossCountrySkiRun ooi) {
    return ooi.mTexts;
  }
}
