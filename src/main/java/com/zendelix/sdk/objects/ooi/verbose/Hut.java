package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.BedCountInfo;
import com.zendelix.sdk.objects.ooi.Booking;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.HolderInfo;
import com.zendelix.sdk.objects.ooi.HutInfo;
import com.zendelix.sdk.objects.ooi.LandlordInfo;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.TagGroup;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Immutable detailed hut object. Jackson builds it through Hut.Builder, so a new JSON field needs
 * a builder setter annotated with its property name, a field here and a copy step in both the
 * constructor and Builder(Hut).
 */
@JsonDeserialize(builder = Hut.Builder.class)
public class Hut extends HutSnippet implements OoiDetailed {

    @NotNull
    private final List<Image> mImages;

    @NotNull
    private final Texts mTexts;

    @NotNull
    private final List<CoordinatesItem> mCoordinates;

    @NotNull
    private final List<RelatedRegion> mRegions;

    private final boolean mIsWinter;

    @Nullable
    private final Season mSeason;

    @Nullable
    private final BedCountInfo mBedCountInfo;

    @Nullable
    private final Contact mContact;

    @Nullable
    private final List<IdObject> mAccessibilityReports;

    @Nullable
    private final List<IdObject> mTourRecommendations;

    @Nullable
    private final List<IdObject> mAccessTours;

    @Nullable
    private final List<IdObject> mTransitTours;

    @Nullable
    private final LandlordInfo mLandlordInfo;

    @Nullable
    private final HolderInfo mHolderInfo;

    @Nullable
    private final List<TagGroup> mClassifications;

    private final boolean mIsDestination;

    @Nullable
    private final String mCountryCode;

    private final int mYearBuilt;

    @Nullable
    private final String mClassificationLabel;

    @Nullable
    private final Set<HutInfo> mHutInfo;

    @Nullable
    private final List<Booking> mBookings;

    @Nullable
    private final List<MapContentOption> mMapContentOptions;

    @Nullable
    private final List<IdObject> mRecommendations;

    @Nullable
    private final IdObject mLogoImage;

    /**
     * Returns the list copied in the constructor, not the builder's list, so later builder edits
     * do not show up here.
     */
    @NotNull
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * The texts for this object.
     */
    @NotNull
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * List of geographic locations in OOI format.
     */
    @NotNull
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * The regions of the object: country, state, county or parts of them.
     */
    @NotNull
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    /**
     * Indicator whether an object may change significantly between winter and summer
     * (e.g. certain hiking trails, ski resorts are impassable during winter)
     */
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * The validity period of a winter season.
     */
    @Nullable
    public Season getSeason() {
        return mSeason;
    }

    /**
     * For sleeping possibilities.
     */
    @Nullable
    public BedCountInfo getBedCountInfo() {
        return mBedCountInfo;
    }

    /**
     * Contact information.
     */
    @Nullable
    public Contact getContact() {
        return mContact;
    }

    /**
     * To get information about accessibility (without barriers)
     */
    @Nullable
    public List<IdObject> getAccessibilityReports() {
        return mAccessibilityReports;
    }

    /**
     * To get the possibility to receive more information about the pois in tours
     */
    @Nullable
    public List<IdObject> getTourRecommendations() {
        return mTourRecommendations;
    }

    /**
     * Accessbility description.
     */
    @Nullable
    public List<IdObject> getAccessTours() {
        return mAccessTours;
    }

    /**
     * Transit description.
     */
    @Nullable
    public List<IdObject> getTransitTours() {
        return mTransitTours;
    }

    /**
     * The landlord.
     */
    @Nullable
    public LandlordInfo getLandlordInfo() {
        return mLandlordInfo;
    }

    /**
     * Holder info.
     */
    @Nullable
    public HolderInfo getHolderInfo() {
        return mHolderInfo;
    }

    /**
     * Classification list
     */
    @Nullable
    public List<TagGroup> getClassifications() {
        return mClassifications;
    }

    /**
     * true if it is a destination.
     */
    @JsonProperty("isDestination")
    public boolean isDestination() {
        return mIsDestination;
    }

    /**
     * country code for error correction
     */
    @Nullable
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * year built
     */
    public int getYearBuilt() {
        return mYearBuilt;
    }

    /**
     * The classification label.
     */
    @Nullable
    public String getClassificationLabel() {
        return mClassificationLabel;
    }

    /**
     * Other hut info
     */
    @Nullable
    public Set<HutInfo> getHutInfo() {
        return mHutInfo;
    }

    /**
     * Null-tolerant membership test: false when no hut info was set at all, so callers need not
     * check getHutInfo() for null first.
     */
    public boolean hasHutInfo(HutInfo hutInfo) {
        return mHutInfo != null && mHutInfo.contains(hutInfo);
    }

    @Nullable
    public List<Booking> getBookings() {
        return mBookings;
    }

    @Nullable
    public List<MapContentOption> getMapContentOptions() {
        return mMapContentOptions;
    }

    @Nullable
    public List<IdObject> getRecommendations() {
        return mRecommendations;
    }

    @Nullable
    public IdObject getLogoImage() {
        return mLogoImage;
    }

    /**
     * Collections are copied through CollectionUtils.safeCopy so that changing the builder after
     * build() does not change this object; plain objects such as Texts, Season or Contact are
     * shared by reference.
     */
    private Hut(Builder builder) {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);

        // Copied unchecked, so this field can still be null if texts() was never called or was
        // given null, despite the NotNull annotation.
        mTexts = builder.mTexts;

        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);

        mRegions = CollectionUtils.safeCopy(builder.mRegions);

        mIsWinter = builder.mIsWinter;

        mSeason = builder.mSeason;

        mBedCountInfo = builder.mBedCountInfo;

        mContact = builder.mContact;

        mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);

        mTourRecommendations = CollectionUtils.safeCopy(builder.mTourRecommendations);

        mAccessTours = CollectionUtils.safeCopy(builder.mAccessTours);

        mTransitTours = CollectionUtils.safeCopy(builder.mTransitTours);

        mLandlordInfo = builder.mLandlordInfo;

        mHolderInfo = builder.mHolderInfo;

        mClassifications = CollectionUtils.safeCopy(builder.mClassifications);

        mIsDestination = builder.mIsDestination;

        mCountryCode = builder.mCountryCode;

        mYearBuilt = builder.mYearBuilt;

        mClassificationLabel = builder.mClassificationLabel;

        // The hut info set is copied like the lists, so addHutInfo and removeHutInfo on a reused
        // builder leave built huts untouched.
        mHutInfo = CollectionUtils.safeCopy(builder.mHutInfo);

        mBookings = CollectionUtils.safeCopy(builder.mBookings);

        mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);

        mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);

        mLogoImage = builder.mLogoImage;
    }

    /**
     * Starts a builder filled from this hut, for changing a copy; the hut itself stays as it is.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public HutSnippet asSnippet() {
        // Drops the detailed fields and keeps only what HutSnippet carries.
        return new HutSnippet.Builder(this).build();
    }

    /**
     * Double dispatch: passes this as a Hut, so the action's Hut overload is the one called.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * The snippet part (id, title, type and so on) is handled by HutBaseBuilder; this class adds
     * the detailed fields. Setters keep the caller's collection and do not copy it; copying
     * happens only in build().
     */
    public static final class Builder extends HutBaseBuilder<Builder, Hut> implements OoiDetailedBuilder<Builder, Hut> {

        @NotNull
        private List<Image> mImages;

        @Nullable
        private Texts mTexts;

        @Nullable
        private List<CoordinatesItem> mCoordinates;

        @NotNull
        private List<RelatedRegion> mRegions;

        private boolean mIsWinter;

        @Nullable
        private Season mSeason;

        @Nullable
        private BedCountInfo mBedCountInfo;

        @Nullable
        private Contact mContact;

        @Nullable
        private List<IdObject> mAccessibilityReports;

        @Nullable
        private List<IdObject> mTourRecommendations;

        @Nullable
        private List<IdObject> mAccessTours;

        @Nullable
        private List<IdObject> mTransitTours;

        @Nullable
        private LandlordInfo mLandlordInfo;

        @Nullable
        private HolderInfo mHolderInfo;

        @Nullable
        private List<TagGroup> mClassifications;

        private boolean mIsDestination;

        @Nullable
        private String mCountryCode;

        private int mYearBuilt;

        @Nullable
        private String mClassificationLabel;

        @Nullable
        private Set<HutInfo> mHutInfo;

        @Nullable
        private List<Booking> mBookings;

        @Nullable
        private List<MapContentOption> mMapContentOptions;

        @Nullable
        private List<IdObject> mRecommendations;

        @Nullable
        private IdObject mLogoImage;

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Fixes the type to HUT and starts with an empty, changeable image list, so addImage and
         * removeImage work on a fresh builder.
         */
        public Builder() {
            type(OoiType.HUT);

            mImages = new ArrayList<>();
        }

        /**
         * Copies every detailed field from source. A new field added to Hut must be added here as
         * well, or newBuilder() will silently drop it.
         */
        public Builder(Hut source) {
            super(source);

            // Reads the field directly rather than through getImages(); the copy gives the builder
            // its own list, so image edits do not reach source.
            mImages = CollectionUtils.safeCopy(source.mImages);

            mTexts = source.getTexts();

            mCoordinates = CollectionUtils.safeCopy(source.getCoordinates());

            mRegions = CollectionUtils.safeCopy(source.getRegions());

            mIsWinter = source.isWinter();

            mSeason = source.getSeason();

            mBedCountInfo = source.getBedCountInfo();

            mContact = source.getContact();

            mAccessibilityReports = CollectionUtils.safeCopy(source.getAccessibilityReports());

            mTourRecommendations = CollectionUtils.safeCopy(source.getTourRecommendations());

            mAccessTours = CollectionUtils.safeCopy(source.getAccessTours());

            mTransitTours = CollectionUtils.safeCopy(source.getTransitTours());

            mLandlordInfo = source.getLandlordInfo();

            mHolderInfo = source.getHolderInfo();

            mClassifications = CollectionUtils.safeCopy(source.getClassifications());

            mIsDestination = source.isDestination();

            mCountryCode = source.getCountryCode();

            mYearBuilt = source.getYearBuilt();

            mClassificationLabel = source.getClassificationLabel();

            mHutInfo = CollectionUtils.safeCopy(source.getHutInfo());

            mBookings = CollectionUtils.safeCopy(source.getBookings());

            mMapContentOptions = CollectionUtils.safeCopy(source.getMapContentOptions());

            mRecommendations = CollectionUtils.safeCopy(source.getRecommendations());

            mLogoImage = source.getLogoImage();
        }

        /**
         * The list of images attached to the object.
         * The images are sorted by priority.
         *
         * @param images The list of images attached to the object.
         */
        @JsonProperty("images")
        public Builder images(@Nullable List<Image> images) {
            // Stores the caller's list as is. Passing null leaves no list, and a later addImage or
            // removeImage then hands null to OoiUtils.
            mImages = images;
            return this;
        }

        /**
         * The texts for this object.
         *
         * @param texts The texts for this object.
         */
        @JsonProperty("texts")
        public Builder texts(@Nullable Texts texts) {
            mTexts = texts;
            return this;
        }

        /**
         * List of geographic locations in OOI format.
         *
         * @param coordinates List of geographic locations in OOI format.
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(@Nullable List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        /**
         * The regions of the object: country, state, county or parts of them.
         *
         * @param regions The regions of the object: country, state, county or parts of them.
         */
        @JsonProperty("regions")
        public Builder regions(@Nullable List<RelatedRegion> regions) {
            mRegions = regions;
            return this;
        }

        /**
         * Indicator whether an object may change significantly between winter and summer (e.g. certain hiking trails, ski resorts are impassable during winter)
         *
         * @param isWinter Indicator whether an object may change significantly between winter and summer (e.g. certain hiking trails, ski resorts are impassable during winter)
         */
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            mIsWinter = isWinter;
            return this;
        }

        /**
         * The validity period of a winter season.
         *
         * @param season The validity period of a winter season.
         */
        @JsonProperty("season")
        public Builder season(@Nullable Season season) {
            mSeason = season;
            return this;
        }

        /**
         * For sleeping possibilities.
         *
         * @param bedCountInfo For sleeping possibilities.
         */
        @JsonProperty("bedCountInfo")
        public Builder bedCountInfo(@Nullable BedCountInfo bedCountInfo) {
            mBedCountInfo = bedCountInfo;
            return this;
        }

        /**
         * Contact information.
         *
         * @param contact Contact information.
         */
        @JsonProperty("contact")
        public Builder contact(@Nullable Contact contact) {
            mContact = contact;
            return this;
        }

        /**
         * To get information about accessibility (without barriers)
         *
         * @param accessibilityReports To get information about accessibility (without barriers)
         */
        @JsonProperty("accessibilityReports")
        public Builder accessibilityReports(@Nullable List<IdObject> accessibilityReports) {
            mAccessibilityReports = accessibilityReports;
            return this;
        }

        /**
         * To get the possibility to receive more information about the pois in tours
         *
         * @param tourRecommendations To get the possibility to receive more information about the pois in tours
         */
        @JsonProperty("tourRecommendations")
        public Builder tourRecommendations(@Nullable List<IdObject> tourRecommendations) {
            mTourRecommendations = tourRecommendations;
            return this;
        }

        /**
         * Accessbility description.
         *
         * @param accessTours Accessbility description.
         */
        @JsonProperty("accessTours")
        public Builder accessTours(@Nullable List<IdObject> accessTours) {
            mAccessTours = accessTours;
            return this;
        }

        /**
         * Transit description.
         *
         * @param transitTours Transit description.
         */
        @JsonProperty("transitTours")
        public Builder transitTours(@Nullable List<IdObject> transitTours) {
            mTransitTours = transitTours;
            return this;
        }

        /**
         * The landlord.
         *
         * @param landlordInfo The landlord.
         */
        @JsonProperty("landlordInfo")
        public Builder landlordInfo(@Nullable LandlordInfo landlordInfo) {
            mLandlordInfo = landlordInfo;
            return this;
        }

        /**
         * Holder info.
         *
         * @param holderInfo Holder info.
         */
        @JsonProperty("holderInfo")
        public Builder holderInfo(@Nullable HolderInfo holderInfo) {
            mHolderInfo = holderInfo;
            return this;
        }

        /**
         * Classification list
         *
         * @param classifications Classification list
         */
        @JsonProperty("classifications")
        public Builder classifications(@Nullable List<TagGroup> classifications) {
            mClassifications = classifications;
            return this;
        }

        /**
         * true if it is a destination.
         *
         * @param isDestination true if it is a destination.
         */
        @JsonProperty("isDestination")
        public Builder isDestination(boolean isDestination) {
            mIsDestination = isDestination;
            return this;
        }

        /**
         * country code for error correction
         *
         * @param countryCode The codes for the countries which are referenced in the OOI
         */
        @JsonProperty("countryCode")
        public Builder countryCode(@Nullable String countryCode) {
            mCountryCode = countryCode;
            return this;
        }

        /**
         * year built
         *
         * @param yearBuilt year built
         */
        @JsonProperty("yearBuilt")
        public Builder yearBuilt(int yearBuilt) {
            // Plain int, so 0 stands for both an unset value and a year of 0.
            mYearBuilt = yearBuilt;
            return this;
        }

        /**
         * The classification label.
         *
         * @param classificationLabel  The classification label.
         */
        @JsonProperty("classificationLabel")
        public Builder classificationLabel(@Nullable String classificationLabel) {
            mClassificationLabel = classificationLabel;
            return this;
        }

        /**
         * Other hut info
         *
         * @param hutInfo Other hut info
         */
        @JsonProperty("hutInfo")
        public Builder hutInfo(@Nullable Set<HutInfo> hutInfo) {
            mHutInfo = hutInfo;
            return this;
        }

        /**
         * Other hut info
         *
         * @param hutInfo Other hut info
         */
        public Builder addHutInfo(HutInfo hutInfo) {
            if (mHutInfo == null) {
                mHutInfo = new HashSet<>();
            }

            mHutInfo.add(hutInfo);

            return this;
        }

        /**
         * Other hut info
         *
         * @param hutInfo Other hut info
         */
        public Builder removeHutInfo(HutInfo hutInfo) {
            if (mHutInfo != null) {
                mHutInfo.remove(hutInfo);
            }

            return this;
        }

        /**
         * The bookings published by the external booking platform
         * If the customer is allowed to book online then this link will redirect him to the external booking platform
         *
         * @param bookings The bookings published by the external booking platform
         *                 If the customer is allowed to book online then this link will redirect him to the external booking platform
         */
        @JsonProperty("bookings")
        public Builder bookings(@Nullable List<Booking> bookings) {
            mBookings = bookings;
            return this;
        }

        /**
         * Includes the mapContentOption lists of the ooi.
         * mapContentOption gives the option that Locomotion or URL map content is included to the ooi.
         * Different content options are possible.
         *
         * @param contentOptions Includes the mapContentOption lists of the ooi.
         *                       mapContentOption gives the option that Locomotion or URL map content is included to the ooi.
         *                       Different content options are possible.
         */

        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(@Nullable List<MapContentOption> contentOptions) {
            mMapContentOptions = contentOptions;
            return this;
        }

        /**
         * To get information about recommended OOIs for this POI
         *
         * @param recommendations Recommended OOIs
         */

        @JsonProperty("recommendations")
        public Builder recommendations(@Nullable List<IdObject> recommendations) {
            mRecommendations = recommendations;
            return this;
        }

        /**
         * The logo image.
         *
         * @param logoImage The logo image.
         */

        @JsonProperty("logoImage")
        public Builder logoImage(@Nullable IdObject logoImage) {
            mLogoImage = logoImage;
            return this;
        }

        /**
         * Remove the given image from the list.
         * Compares only the id and savedAt values of the instances.
         *
         * @param image An image
         */
        public Builder removeImage(@NotNull Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        /**
         * Add the given image to the list.
         * Replaces an existing image on the basis of the id or savedAt values,
         * or adds a new entry. Use {@link #addImage(Image, boolean)} if you don't want replace an existing image.
         *
         * @param image An image
         */
        public Builder addImage(@NotNull Image image) {
            return addImage(image, true);
        }

        /**
         * Add the given image to the list.
         *
         * @param image           An image
         * @param replaceIfNeeded whether an existing image may be replaced
         */
        public Builder addImage(@NotNull Image image, boolean replaceIfNeeded) {
            OoiUtils.addImage(mImages, image, replaceIfNeeded);
            return this;
        }

        /**
         * Each call builds a new Hut from the builder's state at that moment, so one builder can
         * make several independent huts.
         */
        public Hut build() {
            return new Hut(this);
        }
    }

}
