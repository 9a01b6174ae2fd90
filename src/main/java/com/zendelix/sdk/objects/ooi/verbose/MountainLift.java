/*
 * Models the detailed form of a mountain lift, built through its nested Builder in the same way
 * Jackson builds it from JSON. build() passes the builder to the private constructor, which copies
 * the image and coordinate lists with CollectionUtils.safeCopy and keeps the other references.
 * Geometry is optional: the getter fills a missing value with an empty LineString, while the
 * stored field and the builder copy keep it null. newBuilder(), asSnippet() and apply() give a
 * modified copy, the snippet form and dispatch to an action.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.OperationInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = MountainLift.Builder.class)
public class MountainLift extends MountainLiftSnippet implements OoiDetailed {

  /**
   * This may be null when no geometry was set. It is stored as given, so getGeoJson() decides the
   * fallback on each read.
   */
  private final GeoJson mGeoJson;
  private final OperationInfo mOperationInfo;
  private final boolean mIsSummer;
  private final boolean mIsWinter;
  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;

  /**
   * super(builder) fills the fields inherited from MountainLiftSnippet. Only the image and
   * coordinate lists are copied; the other references are shared with the builder.
   */
  private MountainLift(Builder builder) {
    super(builder);
    mGeoJson = builder.mGeoJson;
    mOperationInfo = builder.mOperationInfo;
    mIsSummer = builder.mIsSummer;
    mIsWinter = builder.mIsWinter;
    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
  }

  @Override
  public List<CoordinatesItem> getCoordinates() {
    return mCoordinates;
  }

  /**
   * The geometry is optional. If omitted a default {@link LineString} is returned.
   */
  public GeoJson getGeoJson() {
    // Callers never get null: without stored geometry, a LineString is built on each call rather
    // than cached in the field.
    if (mGeoJson != null) {
      return mGeoJson;
    } else {
      return LineString.builder().build();
    }
  }

  @Override
  public List<Image> getImages() {
    return mImages;
  }

  public OperationInfo getOperationInfo() {
    return mOperationInfo;
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  /**
   * The explicit name stops Jackson from naming the property "summer" after the "is" getter. It
   * keeps the key equal to the builder's "isSummer" setter.
   */
  @JsonProperty("isSummer")
  public boolean isSummer() {
    return mIsSummer;
  }

  @Override
  @JsonProperty("isWinter")
  public boolean isWinter() {
    return mIsWinter;
  }

  @Override
  public void apply(OoiDetailedAction action) {
    action.handle(this);
  }

  @Override
  public MountainLiftSnippet asSnippet() {
    return new MountainLiftSnippet.Builder(this).build();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder extends MountainLiftBaseBuilder<Builder, MountainLift> implements OoiDetailedBuilder<Builder, MountainLift> {

    private List<Image> mImages;
    private GeoJson mGeoJson;
    private OperationInfo mOperationInfo;
    private boolean mIsSummer;
    private boolean mIsWinter;
    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;

    /**
     * The type is set to MOUNTAIN_LIFT and mImages to an empty list for addImage. Geometry,
     * operation info, texts and coordinates stay null, and both season flags stay false until set.
     */
    public Builder() {
      super();
      type(OoiType.MOUNTAIN_LIFT);
      mImages = new ArrayList<>();
    }

    /**
     * Reads other.mGeoJson directly instead of calling getGeoJson(). A lift without geometry
     * therefore stays without it after newBuilder().build(), rather than gaining the default
     * LineString.
     */
    public Builder(MountainLift other) {
      super(other);
      mGeoJson = other.mGeoJson;
      mOperationInfo = other.mOperationInfo;
      mIsSummer = other.mIsSummer;
      mIsWinter = other.mIsWinter;
      mImages = CollectionUtils.safeCopy(other.mImages);
      mTexts = other.mTexts;
      mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public MountainLift build() {
      return new MountainLift(this);
    }

    @Override
    @JsonProperty("coordinates")
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      mCoordinates = coordinates;
      return self();
    }

    @JsonProperty("geoJson")
    public Builder geoJson(GeoJson geoJson) {
      mGeoJson = geoJson;
      return self();
    }

    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
      // The list is kept as passed, so later addImage and removeImage calls change the caller's
      // list until build() copies it.
      mImages = images;
      return self();
    }

    @JsonProperty("isSummer")
    public Builder isSummer(boolean isSummer) {
      mIsSummer = isSummer;
      return self();
    }

    @Override
    @JsonProperty("isWinter")
    public Builder isWinter(boolean winter) {
      mIsWinter = winter;
      return self();
    }

    @JsonProperty("operationInfo")
    public Builder operationInfo(OperationInfo operationInfo) {
      mOperationInfo = operationInfo;
      return self();
    }

    @Override
    @JsonProperty("texts")
    public Builder texts(Texts texts) {
      mTexts = texts;
      return self();
    }

    @Override
    public Builder addImage(Image image, boolean first) {
      OoiUtils.addImage(mImages, image, first);
      return self();
    }

    @Override
    public Builder removeImage(Image image) {
      OoiUtils.removeImage(mImages, image);
      return self();
    }

    @Override
    public Builder addImage(Image image) {
      return addImage(image, true);
    }

  }
}
