package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.SignpostInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A OOI detailed facility type.
 *
 * @see FacilitySnippet
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue", "NullableProblems"})
@JsonDeserialize(builder = Facility.Builder.class)
public class Facility extends FacilitySnippet implements OoiDetailed {

    // Facility holds images, documents, texts, coordinates and other detail lists on top of the
    // FacilitySnippet data; every field is final, so a changed copy has to go through newBuilder()
    // and build().
    private final List<Image> mImages;
    private final List<Document> mDocuments;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final List<Category> mActivities;
    private final List<PlatformDataObject> mTouristicWays;
    private final SignpostInfo mSignpostInfo;
    private final List<UserSnippet> mResponsiblePersons;
    private final List<MapContentOption> mMapContentOptions;
    private final List<IdObject> mRecommendations;
    private final IdObject mLogoImage;
    private final PlatformDataObject mReachabilityType;

    // The lists get copied here, so a later change to the builder's lists does not reach an object
    // that is already built. Texts, signpost info, logo image and reachability type are kept by
    // reference.
    private Facility(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mDocuments = CollectionUtils.safeCopy(builder.mDocuments);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mActivities = CollectionUtils.safeCopy(builder.mActivities);
        mTouristicWays = CollectionUtils.safeCopy(builder.mTouristicWays);
        mSignpostInfo = builder.mSignpostInfo;
        mResponsiblePersons = CollectionUtils.safeCopy(builder.mResponsiblePersons);
        mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
        mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
        mLogoImage = builder.mLogoImage;
        mReachabilityType = builder.mReachabilityType;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The document list - see {@link Document} for more details.
     */
    public List<Document> getDocuments() {
        return mDocuments;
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

    // This drops all detail fields. The snippet builder copies only what it takes from this
    // object.
    @Override
    public FacilitySnippet asSnippet() {
        return new FacilitySnippet.Builder(this).build();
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
     * The list of activities of this Facility. See more details in the {@link Category} type.
     */
    public List<Category> getActivities() {
        return mActivities;
    }

    public List<PlatformDataObject> getTouristicWays() {
        return mTouristicWays;
    }

    /**
     * Returns the signpost info of this facility
     */
    public SignpostInfo getSignpostInfo() {
        return mSignpostInfo;
    }

    /**
     * Returns the list of responsible persons of this facility
     */
    public List<UserSnippet> getResponsiblePersons() {
        return mResponsiblePersons;
    }

    // Facilities are never winter objects. This getter always returns false, and the builder
    // setter ignores any value it is given.
    @Override
    public boolean isWinter() {
        return false;
    }

    /**
     * Returns map content configuration for this object
     */
    public List<MapContentOption> getMapContentOptions() {
        return mMapContentOptions;
    }

    /**
     * Returns a list of recommendations referencing this object
     */
    public List<IdObject> getRecommendations() {
        return mRecommendations;
    }

    /**
     * Returns the logo image object of this facility
     */
    public IdObject getLogoImage() {
        return mLogoImage;
    }

    /**
     * The reachability (data) type of this facility.
     */
    public PlatformDataObject getReachabilityType() {
        return mReachabilityType;
    }

    /**
     * A builder for OOI detailed objects.
     */
    public static final class Builder extends FacilitySnippet.FacilityBaseBuilder<Builder, Facility>
            implements OoiDetailedBuilder<Builder, Facility> {

        private List<Image> mImages;
        private List<Document> mDocuments;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private List<Category> mActivities;
        private List<PlatformDataObject> mTouristicWays;
        private SignpostInfo mSignpostInfo;
        private List<UserSnippet> mResponsiblePersons;
        private List<MapContentOption> mMapContentOptions;
        private List<IdObject> mRecommendations;
        private IdObject mLogoImage;
        private PlatformDataObject mReachabilityType;

        /**
         * Only images and documents start out as empty lists. All other list fields stay null
         * until a setter or the deserializer fills them, so getters can return null for them.
         */
        public Builder() {
            type(OoiType.FACILITY);
            mImages = new ArrayList<>();
            mDocuments = new ArrayList<>();
        }

        /**
         * This copies the lists, so editing the new builder does not change the facility it came
         * from. The responsible persons list is the exception: it is taken by reference, and an
         * add or remove on the builder's list reaches the source facility's list.
         */
        public Builder(Facility fromOoi) {
            super(fromOoi);

            mImages = CollectionUtils.safeCopy(fromOoi.mImages);
            mDocuments = CollectionUtils.safeCopy(fromOoi.mDocuments);
            mTexts = fromOoi.mTexts;
            mCoordinates = CollectionUtils.safeCopy(fromOoi.mCoordinates);
            mActivities = CollectionUtils.safeCopy(fromOoi.mActivities);
            mTouristicWays = CollectionUtils.safeCopy(fromOoi.mTouristicWays);
            mSignpostInfo = fromOoi.mSignpostInfo;
            mResponsiblePersons = fromOoi.mResponsiblePersons;
            mMapContentOptions = CollectionUtils.safeCopy(fromOoi.mMapContentOptions);
            mRecommendations = CollectionUtils.safeCopy(fromOoi.mRecommendations);
            mLogoImage = fromOoi.mLogoImage;
            mReachabilityType = fromOoi.mReachabilityType;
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
            // By default an equal image already in the list is replaced. That matches how
            // addDocument(document) behaves.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean useMeta) {
            OoiUtils.addImage(mImages, image, useMeta);
            return this;
        }

        public Builder addDocument(Document document) {
            return addDocument(document, true);
        }

        /**
         * Adds the document; an equal document already in the list is replaced in place only if the flag is set.
         */
        public Builder addDocument(Document document, boolean useMeta) {
            // A null list comes from documents(null) or from JSON with no documents. In that case
            // the document is dropped silently and no list is created.
            if (mDocuments == null) {
                return this;
            }

            // Matching uses equals on Document. If the list holds duplicates, only the first match
            // is found.
            int documentIndex = mDocuments.indexOf(document);

            if (documentIndex != -1) {
                if (useMeta) {
                    // Removing and then adding at the same index keeps the order of the list. For
                    // example, with [a, b, c] and a new b equal to the old one, the result is [a,
                    // b', c].
                    mDocuments.remove(documentIndex);
                    mDocuments.add(documentIndex, document);
                }
                // else we leave the document where it is
            } else {
                // A document with no match is added at the end.
                mDocuments.add(document);
            }

            return this;
        }

        /**
         * The document to be removed.
         */
        public Builder removeDocument(Document document) {
            if (mDocuments != null) {
                // Only the first equal document is removed. If none matches, the list is left as
                // it is.
                mDocuments.remove(document);
            }
            return this;
        }

        /**
         * The document list - see {@link Document} for more details.
         */
        @JsonProperty("documents")
        public Builder documents(List<Document> documents) {
            // The given list is stored as it is and can be null. It is only copied later, in
            // build(). Any addDocument or removeDocument after this call changes the caller's
            // list.
            mDocuments = documents;
            return this;
        }

        /**
         * A list of images - see {@link Image} for more details.
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // The given list is stored and can be null. Later addImage and removeImage calls
            // change the caller's list.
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
         * The list of activities of this Facility. See more details in the {@link Category} type.
         */
        @JsonProperty("activities")
        public Builder activities(List<Category> activities) {
            mActivities = activities;
            return this;
        }

        @JsonProperty("touristicWays")
        public Builder touristicWays(List<PlatformDataObject> touristicWays) {
            mTouristicWays = touristicWays;
            return this;
        }

        /**
         * The signpost info associated with this facility
         */
        @JsonProperty("signpostInfo")
        public Builder signpostInfo(SignpostInfo signpostInfo) {
            mSignpostInfo = signpostInfo;
            return this;
        }

        @JsonProperty("responsiblePersons")
        public Builder responsiblePersons(List<UserSnippet> responsiblePersons) {
            // Because this list is kept by reference on the builder, build() is the only place
            // where it gets copied.
            mResponsiblePersons = responsiblePersons;
            return this;
        }

        /**
         * Map content configurations for this object
         *
         * @param mapContentOptions the list of {@link MapContentOption}
         * @return the builder object
         */
        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(List<MapContentOption> mapContentOptions) {
            mMapContentOptions = mapContentOptions;
            return this;
        }

        /**
         * @param recommendations the list of recommendation id objects
         * @return the builder object
         */
        @JsonProperty("recommendations")
        public Builder recommendations(List<IdObject> recommendations) {
            mRecommendations = recommendations;
            return this;
        }

        /**
         * @param logoImage id object of the logo image
         * @return the builder object
         */
        @JsonProperty("logoImage")
        public Builder logoImage(IdObject logoImage) {
            mLogoImage = logoImage;
            return this;
        }

        /**
         * The reachability (data) type of this facility.
         *
         * @param reachabilityType the platform data object
         * @return the builder object
         */
        @JsonProperty("reachabilityType")
        public Builder reachabilityType(PlatformDataObject reachabilityType) {
            mReachabilityType = reachabilityType;
            return this;
        }

        /**
         * Facilities are never winter objects; the value is ignored.
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // A JSON "isWinter" field reaches this method through deserialization. A warning is
            // written to stderr for each such call, and the built object is left unchanged.
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Facility build() {
            // The Facility constructor copies every list, so reusing this builder after build()
            // does not affect objects that were already built.
            return new Facility(this);
        }

    }

}
