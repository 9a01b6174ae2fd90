/*
 * Immutable detailed social group that adds coordinates, images, regions, texts and a winter flag
 * to SocialGroupSnippet, together with the Builder that creates it. Jackson deserializes it
 * through the Builder. Each @JsonProperty setter receives one JSON key, and build() then passes
 * the builder to the constructor, which takes over the values. newBuilder() runs the reverse path:
 * it loads an existing object's fields into a fresh Builder so it can be edited and rebuilt.
 * asSnippet() reduces the object to the summary type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A detailed social group object with texts, images, coordinates and regions.
 */
@JsonDeserialize(builder = SocialGroup.Builder.class)
public class SocialGroup extends SocialGroupSnippet implements OoiDetailed {

    /**
     * List fields pass through CollectionUtils.safeCopy in both directions between object and
     * builder. mTexts is assigned directly, so the same Texts instance is shared between them.
     */
    private final List<CoordinatesItem> mCoordinates;
    private final List<Image> mImages;
    private final boolean mIsWinter;
    private final List<RelatedRegion> mRegions;
    private final Texts mTexts;

    /**
     * super(builder) sets the inherited snippet fields first; only the detailed fields are read
     * here, straight from the builder's private fields.
     */
    public SocialGroup(Builder builder) {
        super(builder);

        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mIsWinter = builder.mIsWinter;
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mTexts = builder.mTexts;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Passes this with its static type SocialGroup, so overload resolution on handle sees the
     * concrete class rather than OoiDetailed.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Override
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * Returns a new object that SocialGroupSnippet.Builder builds from this one, typed as the
     * summary class.
     */
    @Override
    public SocialGroupSnippet asSnippet() {
        return new SocialGroupSnippet.Builder(this).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder for {@link SocialGroup}.
     */
    public static final class Builder extends SocialGroupBaseBuilder<Builder, SocialGroup>
        implements OoiDetailedBuilder<Builder, SocialGroup> {

        private List<CoordinatesItem> mCoordinates;
        private List<Image> mImages;
        private boolean mIsWinter;
        private List<RelatedRegion> mRegions;
        private Texts mTexts;

        /**
         * Presets the object type, so both deserialized and hand-built instances carry
         * SOCIAL_GROUP before any property is set.
         */
        public Builder() {
            type(OoiType.SOCIAL_GROUP);
        }

        public Builder(SocialGroup socialGroup) {
            super(socialGroup);

            mCoordinates = CollectionUtils.safeCopy(socialGroup.mCoordinates);
            mImages = CollectionUtils.safeCopy(socialGroup.mImages);
            mIsWinter = socialGroup.mIsWinter;
            mRegions = CollectionUtils.safeCopy(socialGroup.mRegions);
            mTexts = socialGroup.mTexts;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            mImages = images;
            return this;
        }

        /**
         * Defaults highPriority to true.
         */
        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        /**
         * mImages stays null until images(), the copying constructor or this method sets it. The
         * list is therefore created on first use before the image and flag are handed to
         * OoiUtils.addImage.
         */
        @Override
        public Builder addImage(Image image, boolean highPriority) {
            if (mImages == null) {
                mImages = new ArrayList<>();
            }
            OoiUtils.addImage(mImages, image, highPriority);
            return self();
        }

        /**
         * With no list yet there is nothing to remove, so the call does nothing and just returns
         * the builder.
         */
        @Override
        public Builder removeImage(Image image) {
            if (mImages != null) {
                OoiUtils.removeImage(mImages, image);
            }
            return self();
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            mIsWinter = isWinter;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            mRegions = regions;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            mTexts = texts;
            return this;
        }

        /**
         * Lets the generic base builder's setters return this concrete Builder type for chaining.
         */
        @Override
        public Builder self() {
            return this;
        }

        /**
         * Jackson calls this by its default name after applying every JSON property; the
         * constructor reads whatever the builder's fields hold at that moment.
         */
        @Override
        public SocialGroup build() {
            return new SocialGroup(this);
        }

    }

}
