package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.project.PageWidgetItem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a "region".
 */
@JsonDeserialize(builder = Region.Builder.class)
public class Region extends RegionSnippet implements OoiDetailed {

  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;
  private final GeoJson mGeoJson;
  private final List<IdObject> mLiterature;
  private final List<IdObject> mMaps;
  private final List<IdObject> mHighlights;
  private final List<PageWidgetItem> mContentElements;

  /**
   * Returns the content elements.
   */
  public List<PageWidgetItem> getContentElements() {
    return mContentElements;
  }

  /**
   * Returns the coordinates.
   */
  @Override
  public List<CoordinatesItem> getCoordinates() {
    return mCoordinates;
  }

  /**
   * Returns the GeoJson of this object, or an empty polygon if there is none.
   */
  public GeoJson getGeoJson() {
    if (mGeoJson != null) {
      return mGeoJson;
    }

    // A missing GeoJson yields a fresh empty polygon on every call, never null; use
    // getGeoJsonString() to tell "none" apart, since it returns null then.
    return Polygon.builder().build();
  }

  /**
   * Returns the GeoJson of this object as String, if any.
   */
  @JsonIgnore
  public String getGeoJsonString() {
    // Unlike getGeoJson(), no empty polygon is substituted, so callers see null when no GeoJson
    // was set; excluded from JSON output.
    return mGeoJson != null
        ? mGeoJson.asJson()
        : null;
  }

  /**
   * Returns the highlights.
   */
  public List<IdObject> getHighlights() {
    return mHighlights;
  }

  /**
   * Returns the images.
   */
  @Override
  public List<Image> getImages() {
    return mImages;
  }

  /**
   * Returns the linked literature.
   */
  public List<IdObject> getLiterature() {
    return mLiterature;
  }

  /**
   * Returns the linked maps.
   */
  public List<IdObject> getMaps() {
    return mMaps;
  }

  /**
   * Returns the text fields.
   */
  @Override
  public Texts getTexts() {
    return mTexts;
  }

  /**
   * Always returns {@code false} for regions.
   */
  @Override
  @JsonProperty("isWinter")
  public boolean isWinter() {
    // Fixed value; the builder ignores any isWinter input for this type.
    return false;
  }

  //region Constructor and Builder

  public static final class Builder extends RegionBaseBuilder<Builder, Region> implements OoiDetailedBuilder<Builder, Region> {

    private List<Image> mImages;
    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;
    private GeoJson mGeoJson;
    private List<IdObject> mLiterature;
    private List<IdObject> mMaps;
    private List<IdObject> mHighlights;
    private List<PageWidgetItem> mContentElements;

    public Builder() {
      type(OoiType.REGION);
      // Starts with an empty mutable list so addImage and removeImage can run before any
      // images(...) call; the copy constructor and images(...) can still leave it null.
      mImages = new ArrayList<>();
    }

    public Builder(Region region) {
      super(region);
      // Lists are copied so edits through this builder never reach the source region's lists;
      // texts and GeoJson are shared by reference.
      this.mImages = CollectionUtils.safeCopy(region.mImages);
      this.mTexts = region.mTexts;
      this.mCoordinates = CollectionUtils.safeCopy(region.mCoordinates);
      this.mGeoJson = region.mGeoJson;
      this.mLiterature = CollectionUtils.safeCopy(region.mLiterature);
      this.mMaps = CollectionUtils.safeCopy(region.mMaps);
      this.mHighlights = CollectionUtils.safeCopy(region.mHighlights);
      this.mContentElements = CollectionUtils.safeCopy(region.mContentElements);
    }

    /**
     * Set content elements.
     */
    @JsonProperty("contentElements")
    public Builder contentElements(List<PageWidgetItem> contentElements) {
      mContentElements = contentElements;
      return this;
    }

    /**
     * Set coordinates.
     */
    @Override
    @JsonProperty("coordinates")
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      this.mCoordinates = coordinates;
      return this;
    }

    /**
     * Set the GeoJson for this object.
     */
    @JsonProperty("geoJson")
    public Builder geoJson(GeoJson geoJson) {
      this.mGeoJson = geoJson;
      return this;
    }

    /**
     * Set highlights.
     */
    @JsonProperty("highlights")
    public Builder highlights(List<IdObject> highlights) {
      this.mHighlights = highlights;
      return this;
    }

    /**
     * Set image list.
     */
    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
      // Stores the caller's list itself, so addImage and removeImage on this builder change that
      // list until build() copies it.
      this.mImages = images;
      return this;
    }

    /**
     * Set literature.
     */
    @JsonProperty("literature")
    public Builder literature(List<IdObject> literature) {
      this.mLiterature = literature;
      return this;
    }

    /**
     * Set maps.
     */
    @JsonProperty("maps")
    public Builder maps(List<IdObject> maps) {
      this.mMaps = maps;
      return this;
    }

    /**
     * Does nothing, the isWinter property does not exist for regions.
     */
    @Override
    @JsonProperty("isWinter")
    public Builder isWinter(boolean newIsWinter) {
      // Regions have no winter flag; the value is dropped and isWinter() stays false, so a JSON
      // "isWinter" key during deserialization only prints this warning.
      System.err.println("This type does not support the isWinter property");
      return this;
    }

    /**
     * Set text fields.
     */
    @Override
    @JsonProperty("texts")
    public Builder texts(Texts texts) {
      this.mTexts = texts;
      return this;
    }

    /**
     * Removes an image from the list.
     */
    @Override
    public Builder removeImage(Image image) {
      // Operates on mImages as it stands; after images(null) or a copy from a region without
      // images this list may be null.
      OoiUtils.removeImage(mImages, image);
      return this;
    }

    /**
     * Adds an image to the list, same as {@code addImage(image, true)}.
     */
    @Override
    public Builder addImage(Image image) {
      return addImage(image, true);
    }

    /**
     * Adds an image to the list with the given flag.
     */
    @Override
    public Builder addImage(Image image, boolean setPrimary) {
      OoiUtils.addImage(mImages, image, setPrimary);
      return this;
    }

    @Override
    public Builder self() {
      return this;
    }

    /**
     * Creates a new {@link Region} instance from the {@link Builder}.
     */
    @Override
    public Region build() {
      return new Region(this);
    }
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  private Region(Builder builder) {
    super(builder);
    // Copies again at build time so later changes to the builder or to lists passed into its
    // setters do not alter this instance.
    this.mImages = CollectionUtils.safeCopy(builder.mImages);
    this.mTexts = builder.mTexts;
    this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    this.mGeoJson = builder.mGeoJson;
    this.mLiterature = CollectionUtils.safeCopy(builder.mLiterature);
    this.mMaps = CollectionUtils.safeCopy(builder.mMaps);
    this.mHighlights = CollectionUtils.safeCopy(builder.mHighlights);
    this.mContentElements = CollectionUtils.safeCopy(builder.mContentElements);
  }

  @Override
  public RegionSnippet asSnippet() {
    // Builds a snippet from this object's fields; the detailed-only fields held here are not part
    // of it.
    return new RegionSnippet.Builder(this).build();
  }

  @Override
  public void apply(OoiDetailedAction handler) {
    // Double dispatch: passes this as Region so the handler's Region overload is chosen.
    handler.handle(this);
  }
  //endregion

}
