/*
 * Models the detailed form of a lodging and is built only through its nested Builder, which
 * Jackson also uses when it reads JSON. The builder gathers values through chained setters and
 * then build() hands itself to the private constructor, which copies each list through
 * CollectionUtils.safeCopy and keeps every other reference as given. newBuilder() runs the reverse
 * path: it loads a builder from an existing instance so a changed copy can be built. asSnippet()
 * turns the detailed object into its LodgingSnippet form, and apply() passes the object to an
 * action callback.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.Booking;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.TagGroup;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Lodging.Builder.class)
public class Lodging extends LodgingSnippet implements OoiDetailed {

  /**
   * Only a Builder sets these fields. Lists go through safeCopy, while Texts, Contact, IdObject
   * and GeoJson references are shared with the builder as they are.
   */
  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;
  private final List<RelatedRegion> mRegions;
  private final boolean mIsWinter;
  private final Contact mContact;
  private final List<IdObject> mAccessibilityReports;
  private final List<IdObject> mTourRecommendations;
  private final List<TagGroup> mClassifications;
  private final boolean mIsDestination;
  private final String mCountryCode;
  private final List<Booking> mBookings;
  private final List<MapContentOption> mMapContentOptions;
  private final List<IdObject> mRecommendations;
  private final IdObject mLogoImage;
  private final GeoJson mReachabilityGeoJson;

  /**
   * The constructor is private, so instances come only from Builder.build(). super(builder) fills
   * the fields inherited from LodgingSnippet before the detailed fields are copied.
   */
  private Lodging(Builder builder) {
    super(builder);
    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    mRegions = CollectionUtils.safeCopy(builder.mRegions);
    mIsWinter = builder.mIsWinter;
    mContact = builder.mContact;
    mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
    mTourRecommendations = CollectionUtils.safeCopy(builder.mTourRecommendations);
    mClassifications = CollectionUtils.safeCopy(builder.mClassifications);
    mIsDestination = builder.mIsDestination;
    mCountryCode = builder.mCountryCode;
    // Bookings is copied through safeCopy, like the other lists, so this instance does not keep the
    // builder's own list and does not see later changes made to it.
    mBookings = CollectionUtils.safeCopy(builder.mBookings);
    mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
    mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
    mLogoImage = builder.mLogoImage;
    mReachabilityGeoJson = builder.mReachabilityGeoJson;
  }

  public List<IdObject> getAccessibilityReports() {
    return mAccessibilityReports;
  }

  public List<Booking> getBookings() {
    return mBookings;
  }

  public List<TagGroup> getClassifications() {
    return mClassifications;
  }

  public Contact getContact() {
    return mContact;
  }

  @Override
  public List<CoordinatesItem> getCoordinates() {
    return mCoordinates;
  }

  public String getCountryCode() {
    return mCountryCode;
  }

  @Override
  public List<Image> getImages() {
    return mImages;
  }

  public IdObject getLogoImage() {
    return mLogoImage;
  }

  public List<MapContentOption> getMapContentOptions() {
    return mMapContentOptions;
  }

  public GeoJson getReachabilityGeoJson() {
    return mReachabilityGeoJson;
  }

  public List<IdObject> getRecommendations() {
    return mRecommendations;
  }

  public List<RelatedRegion> getRegions() {
    return mRegions;
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  public List<IdObject> getTourRecommendations() {
    return mTourRecommendations;
  }

  /**
   * The name is given explicitly because the getter starts with "is". Without it Jackson would
   * call the property "destination", which would not match the "isDestination" setter on the
   * Builder.
   */
  @JsonProperty("isDestination")
  public boolean isDestination() {
    return mIsDestination;
  }

  /**
   * The same naming reason applies here: the explicit name keeps the output key equal to the
   * builder's "isWinter" input key.
   */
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
  public LodgingSnippet asSnippet() {
    return new LodgingSnippet.Builder(this).build();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The builder is self-typed: self() returns this as Builder, so setters inherited from
   * LodgingBaseBuilder chain straight into the Lodging-specific ones.
   */
  public static final class Builder extends LodgingBaseBuilder<Builder, Lodging> implements OoiDetailedBuilder<Builder, Lodging> {

    /**
     * The no-argument constructor initialises only mImages. The other lists stay null until they
     * are set, and the two booleans default to false.
     */
    private List<Image> mImages;
    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;
    private List<RelatedRegion> mRegions;
    private boolean mIsWinter;
    private Contact mContact;
    private List<IdObject> mAccessibilityReports;
    private List<IdObject> mTourRecommendations;
    private List<TagGroup> mClassifications;
    private boolean mIsDestination;
    private String mCountryCode;
    private List<Booking> mBookings;
    private List<MapContentOption> mMapContentOptions;
    private List<IdObject> mRecommendations;
    private IdObject mLogoImage;
    private GeoJson mReachabilityGeoJson;

    /**
     * The type is set to LODGING so a lodging built from scratch carries it. mImages starts as an
     * empty list so addImage and removeImage have a list to work on.
     */
    public Builder() {
      super();
      type(OoiType.LODGING);
      mImages = new ArrayList<>();
    }

    /**
     * Reads the source's fields directly and mirrors the private constructor's copy steps field by
     * field, so newBuilder().build() gives a Lodging with the same detailed values.
     */
    public Builder(Lodging other) {
      super(other);
      mImages = CollectionUtils.safeCopy(other.mImages);
      mTexts = other.mTexts;
      mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
      mRegions = CollectionUtils.safeCopy(other.mRegions);
      mIsWinter = other.mIsWinter;
      mContact = other.mContact;
      mAccessibilityReports = CollectionUtils.safeCopy(other.mAccessibilityReports);
      mTourRecommendations = CollectionUtils.safeCopy(other.mTourRecommendations);
      mClassifications = CollectionUtils.safeCopy(other.mClassifications);
      mIsDestination = other.mIsDestination;
      mCountryCode = other.mCountryCode;
      mBookings = CollectionUtils.safeCopy(other.mBookings);
      mMapContentOptions = CollectionUtils.safeCopy(other.mMapContentOptions);
      mRecommendations = CollectionUtils.safeCopy(other.mRecommendations);
      mLogoImage = other.mLogoImage;
      mReachabilityGeoJson = other.mReachabilityGeoJson;
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public Lodging build() {
      return new Lodging(this);
    }

    /**
     * Setters store the given list as passed, with no copy; build() copies the lists, but a null
     * passed here stays null.
     */
    @JsonProperty("accessibilityReports")
    public Builder accessibilityReports(List<IdObject> accessibilityReports) {
      mAccessibilityReports = accessibilityReports;
      return self();
    }

    @JsonProperty("bookings")
    public Builder bookings(List<Booking> bookings) {
      mBookings = bookings;
      return self();
    }

    @JsonProperty("classifications")
    public Builder classifications(List<TagGroup> classifications) {
      mClassifications = classifications;
      return self();
    }

    @JsonProperty("contact")
    public Builder contact(Contact contact) {
      mContact = contact;
      return self();
    }

    @Override
    @JsonProperty("coordinates")
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      mCoordinates = coordinates;
      return self();
    }

    @JsonProperty("countryCode")
    public Builder countryCode(String countryCode) {
      mCountryCode = countryCode;
      return self();
    }

    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
      mImages = images;
      return self();
    }

    @JsonProperty("isDestination")
    public Builder isDestination(boolean isDestination) {
      mIsDestination = isDestination;
      return self();
    }

    @Override
    @JsonProperty("isWinter")
    public Builder isWinter(boolean winter) {
      mIsWinter = winter;
      return self();
    }

    @JsonProperty("logoImage")
    public Builder logoImage(IdObject logoImage) {
      mLogoImage = logoImage;
      return self();
    }

    @JsonProperty("mapContentOptions")
    public Builder mapContentOptions(List<MapContentOption> mapContentOptions) {
      mMapContentOptions = mapContentOptions;
      return self();
    }

    @JsonProperty("reachabilityGeoJson")
    public Builder reachabilityGeoJson(GeoJson reachabilityGeoJson) {
      mReachabilityGeoJson = reachabilityGeoJson;
      return self();
    }

    @JsonProperty("recommendations")
    public Builder recommendations(List<IdObject> recommendations) {
      mRecommendations = recommendations;
      return self();
    }

    @JsonProperty("regions")
    public Builder regions(List<RelatedRegion> regions) {
      mRegions = regions;
      return self();
    }

    @Override
    @JsonProperty("texts")
    public Builder texts(Texts texts) {
      mTexts = texts;
      return self();
    }

    @JsonProperty("tourRecommendations")
    public Builder tourRecommendations(List<IdObject> tourRecommendations) {
      mTourRecommendations = tourRecommendations;
      return self();
    }

    /**
     * Works on whatever list mImages holds. If images(...) has replaced it, the image goes into
     * the caller's list as passed, because the setter keeps that list without copying it.
     */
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
      // The one-argument form always passes first as true to the two-argument version.
      return addImage(image, true);
    }

  }
}
