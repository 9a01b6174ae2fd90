package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.Media;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The verbose Point of interest OOI object
 */
@JsonDeserialize(builder = Poi.Builder.class)
public class Poi extends PoiSnippet implements OoiDetailed {

  @SuppressWarnings("unused")
  private final List<CoordinatesItem> mCoordinates;

  @SuppressWarnings("unused")
  private final List<Image> mImages;

  private final Texts mTexts;

  private final List<RelatedRegion> mRegions;

  private final boolean mIsWinter;

  private final Contact mContact;

  private final List<IdObject> mTourRecommendations;

  private final List<IdObject> mAccessibilityReports;

  private final boolean mIsDestination;

  private final String mCountryCode;

  private final Media mMedia;

  private final List<MapContentOption> mMapContentOptions;

  private final List<IdObject> mRecommendations;

  private final IdObject mLogoImage;

  private final GeoJson mReachabilityGeoJson;

  /**
   * Every list field is run through CollectionUtils.safeCopy, so later edits to the builder's
   * lists do not reach this object; the other fields are shared by reference.
   */
  private Poi(Poi.Builder builder) {
    super(builder);

    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    mRegions = CollectionUtils.safeCopy(builder.mRegions);
    mIsWinter = builder.mIsWinter;
    mContact = builder.mContact;
    mTourRecommendations = CollectionUtils.safeCopy(builder.mTourRecommendations);
    mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
    mIsDestination = builder.mIsDestination;
    mCountryCode = builder.mCountryCode;
    mMedia = builder.mMedia;
    mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
    mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
    mLogoImage = builder.mLogoImage;
    mReachabilityGeoJson = builder.mReachabilityGeoJson;
  }

  /**
   * Returns a new {@link PoiSnippet} object with the same property values as this
   * Poi.
   *
   * @return a new {@link PoiSnippet} object
   */
  @Override
  public PoiSnippet asSnippet() {
    // The snippet is built from this object, so only the properties known to PoiSnippet carry
    // over; the verbose fields are dropped.
    return new PoiSnippet.Builder(this).build();
  }

  /**
   * Returns a new {@link Poi.Builder} object with the same property values as
   * this Poi.
   *
   * @return a new {@link Poi.Builder} object
   */
  @Override
  public Poi.Builder newBuilder() {
    // The builder copies every field, so building it unchanged gives an equal but separate Poi.
    return new Poi.Builder(this);
  }

  /**
   * Creates a new builder for {@link Poi} instances.
   *
   * @return a new builder instance
   */
  public static Poi.Builder builder() {
    return new Poi.Builder();
  }

  @Override
  public List<Image> getImages() {
    return mImages;
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  @Override
  public List<CoordinatesItem> getCoordinates() {
    return mCoordinates;
  }

  /**
   * Returns an array of {@link RelatedRegion} objects which reference Region OOIs that contain the
   * poi.
   *
   * @return array of related Region objects.
   */
  public List<RelatedRegion> getRegions() {
    return mRegions;
  }

  /**
   * The JSON name is pinned to "isWinter" so the getter and the builder setter use the same key.
   */
  @Override
  @JsonProperty("isWinter")
  public boolean isWinter() {
    return mIsWinter;
  }

  /**
   * Returns the object's contact information.
   *
   * @return contact information or null
   */
  public Contact getContact() {
    return mContact;
  }

  /**
   * Returns the tour recommendations of the poi.
   *
   * @return tour recommendations
   */
  public List<IdObject> getTourRecommendations() {
    return mTourRecommendations;
  }

  /**
   * Contains an array of Accessibility Report object IDs related to the Point of Interest (POI).
   *
   * @return accessibility report IDs
   */
  public List<IdObject> getAccessibilityReports() {
    return mAccessibilityReports;
  }

  /**
   * Indicates if this POI is a destination.
   *
   * @return true if this POI is a destination
   */
  @JsonProperty("isDestination")
  public boolean isDestination() {
    return mIsDestination;
  }

  /**
   * Returns the country code if available as a string.
   *
   * @return country code or null
   */
  public String getCountryCode() {
    return mCountryCode;
  }

  /**
   * Returns the media attributes of the Point of Interest (POI).
   *
   * @return media attributes
   */
  public Media getMedia() {
    return mMedia;
  }

  /**
   * Groups the map content options for a poi/tour.
   *
   * @return map content options
   */
  public List<MapContentOption> getMapContentOptions() {
    return mMapContentOptions;
  }

  /**
   * Returns the GeoJSON for the reachability of this POI.
   *
   * @return reachability GeoJSON
   */
  public GeoJson getReachabilityGeoJson() {
    return mReachabilityGeoJson;
  }

  /**
   * Stores an array of recommendation IDs.
   *
   * @return recommendation IDs
   */
  public List<IdObject> getRecommendations() {
    return mRecommendations;
  }

  /**
   * Returns the identifier of the uploaded logo.
   *
   * @return logo image
   */
  public IdObject getLogoImage() {
    return mLogoImage;
  }

  /**
   * Visitor dispatch: the handler overload for Poi is chosen at compile time here.
   */
  @Override
  public void apply(OoiDetailedAction action) {
    action.handle(this);
  }

  /**
   * Builder class for {@link Poi} objects.
   */
  @SuppressWarnings({"unchecked", "WeakerAccess"})
  public static final class Builder extends PoiBaseBuilder<Builder, Poi>
      implements OoiDetailedBuilder<Builder, Poi> {

    private List<Image> mImages;

    private Texts mTexts;

    private List<CoordinatesItem> mCoordinates;

    private List<RelatedRegion> mRegions;

    private boolean mIsWinter;

    private Contact mContact;

    private List<IdObject> mTourRecommendations;

    private List<IdObject> mAccessibilityReports;

    private boolean mIsDestination;

    private String mCountryCode;

    private Media mMedia;

    private List<MapContentOption> mMapContentOptions;

    private List<IdObject> mRecommendations;

    private IdObject mLogoImage;

    private GeoJson mReachabilityGeoJson;

    /**
     * Creates a {@link Poi.Builder} object.
     */
    public Builder() {
      // The default builder fixes the type to POI and starts with an empty image list, so addImage
      // and removeImage work before images() is ever called.
      type(OoiType.POI);
      mImages = new ArrayList<>();
    }

    /**
     * Creates a {@link Builder} object from another object.
     *
     * @param base object to copy property values from
     */
    public Builder(Poi base) {
      super(base);

      // Lists are copied again here so that editing the new builder never changes the Poi it came
      // from.
      mImages = CollectionUtils.safeCopy(base.mImages);
      mTexts = base.mTexts;
      mCoordinates = CollectionUtils.safeCopy(base.mCoordinates);
      mRegions = CollectionUtils.safeCopy(base.mRegions);
      mIsWinter = base.mIsWinter;
      mContact = base.mContact;
      mTourRecommendations = CollectionUtils.safeCopy(base.mTourRecommendations);
      mAccessibilityReports = CollectionUtils.safeCopy(base.mAccessibilityReports);
      mIsDestination = base.mIsDestination;
      mCountryCode = base.mCountryCode;
      mMedia = base.mMedia;
      mMapContentOptions = CollectionUtils.safeCopy(base.mMapContentOptions);
      mRecommendations = CollectionUtils.safeCopy(base.mRecommendations);
      mLogoImage = base.mLogoImage;
      mReachabilityGeoJson = base.mReachabilityGeoJson;
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    @JsonProperty("texts")
    public Builder texts(Texts texts) {
      mTexts = texts;
      return self();
    }

    // Stored without copying; the Poi constructor makes the copy.
    @Override
    @JsonProperty("coordinates")
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      mCoordinates = coordinates;
      return self();
    }

    /**
     * Sets the regions.
     *
     * @param regions regions
     * @return this builder
     */
    @JsonProperty("regions")
    public Builder regions(List<RelatedRegion> regions) {
      mRegions = regions;
      return self();
    }

    @Override
    @JsonProperty("isWinter")
    public Builder isWinter(boolean winter) {
      mIsWinter = winter;
      return self();
    }

    /**
     * Sets the contact attributes for the object.
     *
     * @param contact contact attributes
     * @return this builder
     */
    @JsonProperty("contact")
    public Builder contact(Contact contact) {
      mContact = contact;
      return self();
    }

    /**
     * Sets the tour recommendations.
     *
     * @param tourRecommendations tour recommendations
     * @return this builder
     */
    @JsonProperty("tourRecommendations")
    public Builder tourRecommendations(List<IdObject> tourRecommendations) {
      mTourRecommendations = tourRecommendations;
      return self();
    }

    /**
     * Sets accessibility reports.
     *
     * @param accessibilityReports accessibility reports
     * @return this builder
     */
    @JsonProperty("accessibilityReports")
    public Builder accessibilityReports(List<IdObject> accessibilityReports) {
      mAccessibilityReports = accessibilityReports;
      return self();
    }

    /**
     * Sets the flag that indicates if this object is a destination or not.
     *
     * @param destination true if this object is a destination, false otherwise
     * @return this builder
     */
    @JsonProperty("isDestination")
    public Builder isDestination(boolean destination) {
      mIsDestination = destination;
      return self();
    }

    /**
     * Sets the country code.
     *
     * @param countryCode country code
     * @return this builder
     */
    @JsonProperty("countryCode")
    public Builder countryCode(String countryCode) {
      mCountryCode = countryCode;
      return self();
    }

    /**
     * Sets the media attributes for this Point of Interest (POI).
     *
     * @param media media attributes
     * @return this builder
     */
    @JsonProperty("media")
    public Builder media(Media media) {
      mMedia = media;
      return self();
    }

    /**
     * Sets the map content options.
     *
     * @param mapContentOptions map content options
     * @return this builder
     */
    @JsonProperty("mapContentOptions")
    public Builder mapContentOptions(List<MapContentOption> mapContentOptions) {
      mMapContentOptions = mapContentOptions;
      return self();
    }

    /**
     * Sets the recommendations.
     *
     * @param recommendations recommended objects
     * @return this builder
     */
    @JsonProperty("recommendations")
    public Builder recommendations(List<IdObject> recommendations) {
      mRecommendations = recommendations;
      return self();
    }

    /**
     * Sets the logo image id.
     *
     * @param logoImageId logo image id
     * @return this builder
     */
    @JsonProperty("logoImage")
    public Builder logoImage(IdObject logoImageId) {
      mLogoImage = logoImageId;
      return self();
    }

    /**
     * Set or removes the GeoJSON for the reachability of this POI.
     *
     * @param reachabilityGeoJson GeoJSON or null
     * @return this builder
     */
    @JsonProperty("reachabilityGeoJson")
    public Builder reachabilityGeoJson(GeoJson reachabilityGeoJson) {
      // Passing null clears any reachability GeoJSON set earlier.
      mReachabilityGeoJson = reachabilityGeoJson;
      return self();
    }

    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
      // The given list is stored as is, not copied; a later addImage or removeImage on this
      // builder works on the caller's list, and passing null leaves those calls with a null list.
      mImages = images;
      return self();
    }

    @Override
    public Builder removeImage(Image image) {
      OoiUtils.removeImage(mImages, image);
      return self();
    }

    // Adding defaults to unique, so an image already in the list is not added twice.
    @Override
    public Builder addImage(Image image) {
      return addImage(image, true);
    }

    @Override
    public Builder addImage(Image image, boolean unique) {
      OoiUtils.addImage(mImages, image, unique);
      return self();
    }

    /**
     * Creates a {@link Poi} object from this builder.
     *
     * @return a new {@link Poi} object
     */
    @Override
    public Poi build() {
      return new Poi(this);
    }

  }

}
