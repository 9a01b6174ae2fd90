/*
 * Immutable detailed offer that extends the offer snippet with images, texts, coordinates, related
 * regions, a winter flag and related OOI references. Instances come only from the nested Builder,
 * which is either filled in code or filled by Jackson through its annotated setters, and the
 * private constructor takes the builder's values field by field. newBuilder() and the
 * Builder(Offer) constructor seed a builder from an existing offer so it can be changed and
 * rebuilt. asSnippet() reduces the offer to an OfferSnippet, and apply() hands it to an
 * OoiDetailedAction visitor.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers.
 */
@JsonDeserialize(builder = Offer.Builder.class)
public class Offer extends OfferSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final List<RelatedRegion> mRegions;
    private final boolean mIsWinter;
    private final List<IdObject> mOois;

    /**
     * Private, so build() is the only way in. super(builder) fills the snippet fields before the
     * detail fields are read from the same builder, and the list fields go through
     * CollectionUtils.safeCopy rather than being stored as passed.
     */
    private Offer(Builder builder) {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mIsWinter = builder.mIsWinter;
        mOois = CollectionUtils.safeCopy(builder.mOois);
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Because this has the static type Offer here, the compiler picks the handle(Offer)
        // overload, so a visitor reaches its offer-specific code without instanceof checks.
        action.handle(this);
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
     * Regions related to this Offer.
     */
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    @JsonProperty("isWinter")
    @Override
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * Related OOIs that are relevant for this Offer.
     */
    public List<IdObject> getOois() {
        return mOois;
    }

    @Override
    public OfferSnippet asSnippet() {
        // Goes through the snippet builder with this offer as its source, so the result holds
        // whatever that builder keeps of an offer.
        return new OfferSnippet.Builder(this).build();
    }

    @Override
    public Offer.Builder newBuilder() {
        return new Offer.Builder(this);
    }

    /**
     * Instantiate a new {@link Offer.Builder}.
     */
    public static Offer.Builder builder() {
        return new Offer.Builder();
    }

    public static final class Builder extends OfferSnippet.OfferBaseBuilder<Builder, Offer>
            implements OoiDetailedBuilder<Builder, Offer> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private List<RelatedRegion> mRegions;
        private boolean mIsWinter;
        private List<IdObject> mOois;

        /**
         * Sets the type to OFFER up front and starts with an empty image list, so addImage and
         * removeImage have a list to work on even before images() is called.
         */
        public Builder() {
            type(OoiType.OFFER);
            mImages = new ArrayList<>();
        }

        public Builder(Offer offer) {
            super(offer);

            mImages = CollectionUtils.safeCopy(offer.mImages);
            mTexts = offer.mTexts;
            mCoordinates = CollectionUtils.safeCopy(offer.mCoordinates);
            mRegions = CollectionUtils.safeCopy(offer.mRegions);
            mIsWinter = offer.mIsWinter;
            mOois = CollectionUtils.safeCopy(offer.mOois);
        }

        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images) {
            // Replaces the list reference outright; later addImage and removeImage calls pass this
            // list to OoiUtils, so a null passed here is what they receive.
            mImages = images;
            return self();
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts texts) {
            mTexts = texts;
            return self();
        }

        @JsonProperty("coordinates")
        @Override
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return self();
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            mRegions = regions;
            return self();
        }

        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean isWinter) {
            mIsWinter = isWinter;
            return self();
        }

        @JsonProperty("oois")
        public Builder oois(List<IdObject> oois) {
            mOois = oois;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // Defaults insertAtFirstImage to true, so addImage(img) behaves the same as
            // addImage(img, true).
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean insertAtFirstImage) {
            OoiUtils.addImage(mImages, image, insertAtFirstImage);
            return self();
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return self();
        }

        @Override
        public Offer build() {
            return new Offer(this);
        }
    }
}
