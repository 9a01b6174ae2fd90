package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.Media;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A OOI detailed gastronomy type.
 *
 * @see GastronomySnippet
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue", "NullableProblems"})
@JsonDeserialize(builder = Gastronomy.Builder.class)
public class Gastronomy extends GastronomySnippet implements OoiDetailed {

    // Gastronomy holds images, texts, coordinates, regions, contact, media and other detail fields
    // on top of the GastronomySnippet data. Every field is final.
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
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

    // The lists get copied here, so later changes to the builder do not reach the built object.
    // Texts, contact, media, country code and logo image are kept by reference.
    private Gastronomy(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        // The winter and destination flags default to false unless a setter or JSON sets them.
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
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the detailed objects list of {@link IdObject}
     */
    public List<IdObject> getAccessibilityReports() {
        return mAccessibilityReports;
    }

    /**
     * @return the additional contact information for this object.
     */
    public Contact getContact() {
        return mContact;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * @return the country code of this object.
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * Returns the logo image of this business
     *
     * @return the id object of the logo image
     */
    public IdObject getLogoImage() {
        return mLogoImage;
    }

    /**
     * Returns map content configuration for this object.
     */
    public List<MapContentOption> getMapContentOptions() {
        return mMapContentOptions;
    }

    /**
     * @return the {@link Media} object of this object.
     */
    public Media getMedia() {
        return mMedia;
    }

    /**
     * Returns a list of recommendations referencing this object
     *
     * @return the list of recommendation id objects
     */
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

    /**
     * @return the detailed objects list of {@link IdObject}.
     */
    public List<IdObject> getTourRecommendations() {
        return mTourRecommendations;
    }

    // The annotation keeps the JSON name as "isDestination", because a bean-style getter would
    // otherwise be read as "destination". It matches the builder setter, so a serialize then
    // deserialize round trip works.
    @JsonProperty("isDestination")
    public boolean isDestination() {
        return mIsDestination;
    }

    // Unlike Facility, this type keeps the flag that was set and does not hardcode it.
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    @Override
    public GastronomySnippet asSnippet() {
        // This drops all detail fields. The snippet builder copies only what it takes from this
        // object.
        return new GastronomySnippet.Builder(this).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(OoiDetailedAction ooiDetailedAction) {
        ooiDetailedAction.handle(this);
    }

    /**
     * A builder for OOI detailed objects.
     */
    public static final class Builder extends GastronomySnippet.GastroBaseBuilder<Builder, Gastronomy>
            implements OoiDetailedBuilder<Builder, Gastronomy> {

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

        /**
         * Only images starts out as an empty list. All other lists stay null until a setter or the
         * deserializer fills them, so getters can return null for them.
         */
        public Builder() {
            type(OoiType.GASTRONOMY);
            mImages = new ArrayList<>();
        }

        /**
         * Every list is copied here, so editing this builder never changes the gastronomy it came
         * from.
         */
        public Builder(Gastronomy gastronomy) {
            super(gastronomy);

            mImages = CollectionUtils.safeCopy(gastronomy.mImages);
            mTexts = gastronomy.mTexts;
            mCoordinates = CollectionUtils.safeCopy(gastronomy.mCoordinates);
            mRegions = CollectionUtils.safeCopy(gastronomy.mRegions);
            mIsWinter = gastronomy.mIsWinter;
            mContact = gastronomy.mContact;
            mTourRecommendations = CollectionUtils.safeCopy(gastronomy.mTourRecommendations);
            mAccessibilityReports = CollectionUtils.safeCopy(gastronomy.mAccessibilityReports);
            mIsDestination = gastronomy.mIsDestination;
            mCountryCode = gastronomy.mCountryCode;
            mMedia = gastronomy.mMedia;
            mMapContentOptions = CollectionUtils.safeCopy(gastronomy.mMapContentOptions);
            mRecommendations = CollectionUtils.safeCopy(gastronomy.mRecommendations);
            mLogoImage = gastronomy.mLogoImage;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder removeImage(Image image) {
            // If images(null) was set earlier, mImages may be null here; OoiUtils handles that
            // case.
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // By default an equal image already in the list is replaced.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean useMeta) {
            OoiUtils.addImage(mImages, image, useMeta);
            return this;
        }

        /**
         * A list of images - see {@link Image} for more details.
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // The given list is stored as it is and can be null. It is only copied in build(), so
            // later addImage and removeImage calls change the caller's list.
            mImages = images;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            mTexts = texts;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        /**
         * @param regions the new list of related regions.
         */
        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            mRegions = regions;
            return this;
        }

        /**
         * @param isWinter indicates whether the gastronomy object is a winter object.
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // Unlike the Facility builder, this setter stores the value, so JSON "isWinter" is
            // kept on deserialization.
            mIsWinter = isWinter;
            return this;
        }

        /**
         * @param contact the additional contact information for this object.
         */
        @JsonProperty("contact")
        public Builder contact(Contact contact) {
            mContact = contact;
            return this;
        }

        /**
         * @param tourRecommendations the detailed objects list of {@link IdObject}
         */
        @JsonProperty("tourRecommendations")
        public Builder tourRecommendations(List<IdObject> tourRecommendations) {
            mTourRecommendations = tourRecommendations;
            return this;
        }

        /**
         * @param accessibilityReports the detailed objects list of {@link IdObject}
         */
        @JsonProperty("accessibilityReports")
        public Builder accessibilityReports(List<IdObject> accessibilityReports) {
            mAccessibilityReports = accessibilityReports;
            return this;
        }

        /**
         * @param destination indicates whether the gastronomy object is a destination
         */
        @JsonProperty("isDestination")
        public Builder isDestination(boolean destination) {
            // The parameter name drops the "is" prefix. The JSON property name still keeps it.
            mIsDestination = destination;
            return this;
        }

        /**
         * @param countryCode the country code for this detailed object.
         */
        @JsonProperty("countryCode")
        public Builder countryCode(String countryCode) {
            mCountryCode = countryCode;
            return this;
        }

        /**
         * @param media the {@link Media} object for this detailed object.
         */
        @JsonProperty("media")
        public Builder media(Media media) {
            mMedia = media;
            return this;
        }

        /**
         * Map content configuration for this object.
         *
         * @param mapContentOptions the list of {@link MapContentOption}
         */
        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(List<MapContentOption> mapContentOptions) {
            mMapContentOptions = mapContentOptions;
            return this;
        }

        /**
         * @param recommendations the list of recommendation id objects
         */
        @JsonProperty("recommendations")
        public Builder recommendations(List<IdObject> recommendations) {
            mRecommendations = recommendations;
            return this;
        }

        /**
         * @param logoImage id object of the logo image
         */
        @JsonProperty("logoImage")
        public Builder logoImage(IdObject logoImage) {
            mLogoImage = logoImage;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Gastronomy build() {
            // The Gastronomy constructor copies every list, so reusing this builder after build()
            // does not affect objects that were already built.
            return new Gastronomy(this);
        }

    }

}
