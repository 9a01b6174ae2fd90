/*
 * Holds the full details of a ski resort as an immutable object, and the nested Builder is the
 * only way to create one, including when Jackson deserializes it through the builder named in the
 * class annotation. A builder starts either empty, with the type set and an empty image list, or
 * seeded from an existing resort through newBuilder. Its setters store what they are given, and
 * build hands the builder to the private constructor, which takes plain values directly and passes
 * each collection through CollectionUtils.safeCopy. asSnippet and apply turn a finished resort
 * into its snippet form or hand it to an action handler.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.FamilyInfo;
import com.zendelix.sdk.objects.ooi.InfogramInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.SkiPass;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents a "skiresort".
 */
@JsonDeserialize(builder = SkiResort.Builder.class)
public class SkiResort extends SkiResortSnippet implements OoiDetailed {

  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;
  private final List<RelatedRegion> mRegions;
  private final List<IdObject> mAccessibilityReports;
  private final List<IdObject> mRestStops;
  private final List<IdObject> mLodgings;
  private final List<SkiPass> mSkiPasses;
  /**
   * Stored per resort, unlike Region, whose isWinter always returns false and whose builder
   * ignores the value.
   */
  private final boolean mIsWinter;
  private final Contact mContact;
  private final boolean mIsDestination;
  private final String mCountryCode;
  private final InfogramInfo mInfogramInfo;
  /**
   * A set, so adding the same FamilyInfo twice keeps one entry. It may be null when no family info
   * was ever set or added.
   */
  private final Set<FamilyInfo> mFamilyInfo;
  private final List<IdObject> mOois;

  /**
   * Returns the accessibility reports.
   */
  public List<IdObject> getAccessibilityReports() {
    return mAccessibilityReports;
  }

  /**
   * Returns the contact.
   */
  public Contact getContact() {
    return mContact;
  }

  /**
   * Returns the coordinates.
   */
  @Override
  public List<CoordinatesItem> getCoordinates() {
    return mCoordinates;
  }

  /**
   * Returns the country code.
   */
  public String getCountryCode() {
    return mCountryCode;
  }

  /**
   * Returns the {@link FamilyInfo} entries.
   */
  public Set<FamilyInfo> getFamilyInfo() {
    return mFamilyInfo;
  }

  /**
   * Returns the images.
   */
  @Override
  public List<Image> getImages() {
    return mImages;
  }

  /**
   * Returns the infogram info.
   */
  public InfogramInfo getInfogramInfo() {
    return mInfogramInfo;
  }

  /**
   * Returns the lodgings.
   */
  public List<IdObject> getLodgings() {
    return mLodgings;
  }

  /**
   * Returns the linked OOIs.
   */
  public List<IdObject> getOois() {
    return mOois;
  }

  /**
   * Returns the related regions.
   */
  public List<RelatedRegion> getRegions() {
    return mRegions;
  }

  /**
   * Returns the rest stops.
   */
  public List<IdObject> getRestStops() {
    return mRestStops;
  }

  /**
   * Returns the ski passes.
   */
  public List<SkiPass> getSkiPasses() {
    return mSkiPasses;
  }

  /**
   * Returns the text fields.
   */
  @Override
  public Texts getTexts() {
    return mTexts;
  }

  /**
   * Whether the set contains the family info.
   */
  public boolean hasFamilyInfo(FamilyInfo info) {
    // Returns false instead of throwing when no family info set exists, for example for a resort
    // built without calling familyInfo or addFamilyInfo.
    return mFamilyInfo != null && mFamilyInfo.contains(info);
  }

  /**
   * Returns whether this resort is a destination.
   */
  @JsonProperty("isDestination")
  public boolean isDestination() {
    // The explicit name keeps the JSON property as isDestination, matching the builder setter.
    // Without it, Jackson's default naming for an is-getter would drop the prefix and write
    // destination.
    return mIsDestination;
  }

  /**
   * Returns the isWinter flag.
   */
  @Override
  @JsonProperty("isWinter")
  public boolean isWinter() {
    // Named explicitly for the same reason as isDestination, so that serialized output matches the
    // builder's isWinter property on the way back in.
    return mIsWinter;
  }

  //region Constructor and Builder

  public static final class Builder extends SkiResortBaseBuilder<Builder, SkiResort> implements OoiDetailedBuilder<Builder, SkiResort> {

    private List<Image> mImages;
    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;
    private List<RelatedRegion> mRegions;
    private List<IdObject> mAccessibilityReports;
    private List<IdObject> mRestStops;
    private List<IdObject> mLodgings;
    private List<SkiPass> mSkiPasses;
    private boolean mIsWinter;
    private Contact mContact;
    private boolean mIsDestination;
    private String mCountryCode;
    private InfogramInfo mInfogramInfo;
    private Set<FamilyInfo> mFamilyInfo;
    private List<IdObject> mOois;

    /**
     * Only the image list is created here, so addImage and removeImage work on a fresh builder.
     * Every other collection stays null until it is set.
     */
    public Builder() {
      type(OoiType.SKIRESORT);
      mImages = new ArrayList<>();
    }

    /**
     * Texts, Contact and InfogramInfo are taken as the same references from the source resort. The
     * lists and the family set go through safeCopy, in the same order as the constructor, so a
     * round trip through newBuilder and build carries over every field.
     */
    public Builder(SkiResort skiResort) {
      super(skiResort);
      this.mImages = CollectionUtils.safeCopy(skiResort.mImages);
      this.mTexts = skiResort.mTexts;
      this.mCoordinates = CollectionUtils.safeCopy(skiResort.mCoordinates);
      this.mRegions = CollectionUtils.safeCopy(skiResort.mRegions);
      this.mAccessibilityReports = CollectionUtils.safeCopy(skiResort.mAccessibilityReports);
      this.mRestStops = CollectionUtils.safeCopy(skiResort.mRestStops);
      this.mLodgings = CollectionUtils.safeCopy(skiResort.mLodgings);
      this.mSkiPasses = CollectionUtils.safeCopy(skiResort.mSkiPasses);
      this.mIsWinter = skiResort.mIsWinter;
      this.mContact = skiResort.mContact;
      this.mIsDestination = skiResort.mIsDestination;
      this.mCountryCode = skiResort.mCountryCode;
      this.mInfogramInfo = skiResort.mInfogramInfo;
      this.mFamilyInfo = CollectionUtils.safeCopy(skiResort.mFamilyInfo);
      this.mOois = CollectionUtils.safeCopy(skiResort.mOois);
    }

    /**
     * Set list of reports.
     */
    @JsonProperty("accessibilityReports")
    public Builder accessibilityReports(List<IdObject> accessibilityReports) {
      // Each plain setter stores the caller's collection reference as is. The constructor passes
      // it through safeCopy only when build is called.
      this.mAccessibilityReports = accessibilityReports;
      return this;
    }

    /**
     * Add the family info to the set and create one if needed.
     */
    public Builder addFamilyInfo(FamilyInfo info) {
      // Creates the set lazily, so a builder that never receives family info leaves the field null
      // and hasFamilyInfo returns false.
      if (mFamilyInfo == null) {
        mFamilyInfo = new HashSet<>();
      }

      mFamilyInfo.add(info);
      return this;
    }

    /**
     * Set contact.
     */
    @JsonProperty("contact")
    public Builder contact(Contact contact) {
      this.mContact = contact;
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
     * Set the country code.
     */
    @JsonProperty("countryCode")
    public Builder countryCode(String countryCode) {
      this.mCountryCode = countryCode;
      return this;
    }

    /**
     * Set the family info.
     */
    @JsonProperty("familyInfo")
    public Builder familyInfo(Set<FamilyInfo> familyInfo) {
      // The builder keeps this exact set, so later addFamilyInfo and removeFamilyInfo calls act on
      // the caller's set object until build runs.
      this.mFamilyInfo = familyInfo;
      return this;
    }

    /**
     * Set image list.
     */
    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
      // Replaces the list made by the no-argument constructor, and later addImage and removeImage
      // calls then work on the given list.
      this.mImages = images;
      return this;
    }

    /**
     * Set the infogram info.
     */
    @JsonProperty("infogramInfo")
    public Builder infogramInfo(InfogramInfo infogramInfo) {
      this.mInfogramInfo = infogramInfo;
      return this;
    }

    /**
     * Set isDestination.
     */
    @JsonProperty("isDestination")
    public Builder isDestination(boolean isDestination) {
      this.mIsDestination = isDestination;
      return this;
    }

    /**
     * Set isWinter.
     */
    @Override
    @JsonProperty("isWinter")
    public Builder isWinter(boolean isWinter) {
      // Unlike the Region builder, which only prints a message, this value is kept and passed on
      // to the built resort.
      this.mIsWinter = isWinter;
      return this;
    }

    /**
     * Set lodgings.
     */
    @JsonProperty("lodgings")
    public Builder lodgings(List<IdObject> lodgings) {
      this.mLodgings = lodgings;
      return this;
    }

    /**
     * Set OOIs.
     */
    @JsonProperty("oois")
    public Builder oois(List<IdObject> oois) {
      this.mOois = oois;
      return this;
    }

    /**
     * Set regions.
     */
    @JsonProperty("regions")
    public Builder regions(List<RelatedRegion> regions) {
      this.mRegions = regions;
      return this;
    }

    /**
     * Remove the family info from the set.
     */
    public Builder removeFamilyInfo(FamilyInfo info) {
      // Does nothing if no set exists yet, so removing before any add neither fails nor creates an
      // empty set.
      if (mFamilyInfo != null) {
        mFamilyInfo.remove(info);
      }

      return this;
    }

    /**
     * Set rest stops.
     */
    @JsonProperty("restStops")
    public Builder restStops(List<IdObject> restStops) {
      this.mRestStops = restStops;
      return this;
    }

    /**
     * Set ski passes.
     */
    @JsonProperty("skiPasses")
    public Builder skiPasses(List<SkiPass> skiPasses) {
      this.mSkiPasses = skiPasses;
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
      OoiUtils.removeImage(mImages, image);
      return this;
    }

    /**
     * Adds an image to the list, same as {@code addImage(image, true)}.
     */
    @Override
    public Builder addImage(Image image) {
      // Defaults the flag to true, so addImage(image) behaves exactly like addImage(image, true).
      return addImage(image, true);
    }

    /**
     * Adds an image to the list with the given flag.
     */
    @Override
    public Builder addImage(Image image, boolean setPrimary) {
      // Both the list handling and the meaning of setPrimary are left to OoiUtils, and the result
      // depends on mImages being non-null.
      OoiUtils.addImage(mImages, image, setPrimary);
      return this;
    }

    @Override
    public Builder self() {
      // Lets the generic base builder return this concrete Builder type, so chained calls that mix
      // base and resort setters keep compiling.
      return this;
    }

    /**
     * Creates a new {@link SkiResort} instance from the {@link Builder}.
     */
    @Override
    public SkiResort build() {
      // Each call creates a new resort from the builder's current state, so one builder can
      // produce several instances.
      return new SkiResort(this);
    }
  }

  @Override
  public Builder newBuilder() {
    // Seeds a builder with all of this resort's fields, which is the way to derive a changed copy,
    // since the resort itself has no setters.
    return new Builder(this);
  }

  public static Builder builder() {
    // Equivalent to the no-argument constructor, with the type already set to SKIRESORT.
    return new Builder();
  }

  /**
   * Runs the base-class part first through super, then takes each field from the builder.
   * Collections go through safeCopy, and all other values are assigned directly.
   */
  private SkiResort(Builder builder) {
    super(builder);
    this.mImages = CollectionUtils.safeCopy(builder.mImages);
    this.mTexts = builder.mTexts;
    this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    this.mRegions = CollectionUtils.safeCopy(builder.mRegions);
    this.mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
    this.mRestStops = CollectionUtils.safeCopy(builder.mRestStops);
    this.mLodgings = CollectionUtils.safeCopy(builder.mLodgings);
    this.mSkiPasses = CollectionUtils.safeCopy(builder.mSkiPasses);
    this.mIsWinter = builder.mIsWinter;
    this.mContact = builder.mContact;
    this.mIsDestination = builder.mIsDestination;
    this.mCountryCode = builder.mCountryCode;
    this.mInfogramInfo = builder.mInfogramInfo;
    this.mFamilyInfo = CollectionUtils.safeCopy(builder.mFamilyInfo);
    this.mOois = CollectionUtils.safeCopy(builder.mOois);
  }

  @Override
  public SkiResortSnippet asSnippet() {
    // Passes this resort to the snippet builder, so the result's type is SkiResortSnippet rather
    // than SkiResort.
    return new SkiResortSnippet.Builder(this).build();
  }

  @Override
  public void apply(OoiDetailedAction handler) {
    // Hands the handler this object with its static type SkiResort, so the handler receives it as
    // a ski resort.
    handler.handle(this);
  }
  //endregion

}
