/*
 * Defines the immutable detailed literature entry, built only through its nested Builder, which
 * Jackson also uses to deserialize it. Unlike the page types, it supports coordinates and the
 * winter flag, and it adds regions, linked object ids, a geometry node and a shop URL on top of
 * the snippet base builder's fields. The Builder collects values through @JsonProperty setters;
 * build() passes itself to a private constructor that moves every value into final fields.
 * newBuilder() reverses this for edits, and asSnippet() reduces the entry to LiteratureSnippet.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose literature
 * <pre>Instances of this class are generated via {@link Builder}.</pre>
 */
@SuppressWarnings("JavadocError")
@JsonDeserialize(builder = Literature.Builder.class)
public class Literature extends LiteratureSnippet implements OoiDetailed {

    /**
     * Its type arguments are this Builder and Literature, so chained setters and build() keep the
     * concrete types.
     */
    public static final class Builder extends LiteratureSnippet.LiteratureBaseBuilder<Builder, Literature> implements OoiDetailedBuilder<Builder, Literature> {

        private List<Image> mImages;

        private Texts mTexts;

        private List<CoordinatesItem> mCoordinates;

        private List<RelatedRegion> mRegions;

        private List<IdObject> mOois;

        private boolean mIsWinter;

        private ObjectNode mGeometry;

        private String mShopUrl;

        public Builder() {
            // Only this constructor sets the LITERATURE type and starts with an empty ArrayList
            // for images, so addImage works before images() is called; all other lists start as
            // null.
            type(OoiType.LITERATURE);
            mImages = new ArrayList<>();
        }

        public Builder(Literature literature) {
            // The lists go through CollectionUtils.safeCopy, while Texts, the ObjectNode geometry
            // and the String are taken by reference; the geometry node is mutable, so both objects
            // see changes made to it.
            super(literature);
            this.mImages = CollectionUtils.safeCopy(literature.mImages);
            this.mTexts = literature.mTexts;
            this.mCoordinates = CollectionUtils.safeCopy(literature.mCoordinates);
            this.mRegions = CollectionUtils.safeCopy(literature.mRegions);
            this.mOois = CollectionUtils.safeCopy(literature.mOois);
            this.mIsWinter = literature.mIsWinter;
            this.mGeometry = literature.mGeometry;
            this.mShopUrl = literature.mShopUrl;
        }

        /**
         * coordinates
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            // Stores the list given, which the constructor passes through safeCopy at build time.
            this.mCoordinates = coordinates;
            return this;
        }

        /**
         * geometry
         */
        @JsonProperty("geometry")
        public Builder geometry(ObjectNode geometry) {
            this.mGeometry = geometry;
            return this;
        }

        /**
         * images
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            this.mImages = images;
            return this;
        }

        /**
         * isWinter
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // A primitive flag, so a builder on which isWinter is never called builds an entry
            // with false.
            this.mIsWinter = isWinter;
            return this;
        }

        /**
         * oois
         */
        @JsonProperty("oois")
        public Builder oois(List<IdObject> oois) {
            this.mOois = oois;
            return this;
        }

        /**
         * regions
         */
        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            this.mRegions = regions;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * shopUrl
         */
        @JsonProperty("shopUrl")
        public Builder shopUrl(String shopUrl) {
            this.mShopUrl = shopUrl;
            return this;
        }

        /**
         * texts
         */
        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            this.mTexts = texts;
            return this;
        }

        @Override
        public Builder addImage(Image image, boolean withDefaultVariantsOnly) {
            OoiUtils.addImage(mImages, image, withDefaultVariantsOnly);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // Delegates with withDefaultVariantsOnly = true.
            return addImage(image, true);
        }

        @Override
        public Literature build() {
            return new Literature(this);
        }
    }

    private final List<Image> mImages;

    private final Texts mTexts;

    private final List<CoordinatesItem> mCoordinates;

    private final List<RelatedRegion> mRegions;

    private final List<IdObject> mOois;

    private final boolean mIsWinter;

    private final ObjectNode mGeometry;

    private final String mShopUrl;

    private Literature(Builder builder) {
        super(builder);
        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mTexts = builder.mTexts;
        this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        this.mRegions = CollectionUtils.safeCopy(builder.mRegions);
        this.mOois = CollectionUtils.safeCopy(builder.mOois);
        this.mIsWinter = builder.mIsWinter;
        // Geometry is kept by reference, so the builder and every Literature built from it hold
        // the same ObjectNode.
        this.mGeometry = builder.mGeometry;
        this.mShopUrl = builder.mShopUrl;
    }

    /**
     * coordinates
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        // Unlike the page types, this getter returns the coordinates the builder received.
        return this.mCoordinates;
    }

    /**
     * geometry
     */
    public ObjectNode getGeometry() {
        return this.mGeometry;
    }

    /**
     * geometry as String
     */
    @JsonIgnore
    public String getGeometryString() {
        // Returns null when no geometry was set.
        return this.mGeometry != null ? this.mGeometry.toString() : null;
    }

    /**
     * images
     */
    @Override
    public List<Image> getImages() {
        return this.mImages;
    }

    /**
     * oois
     */
    public List<IdObject> getOois() {
        return this.mOois;
    }

    /**
     * regions
     */
    public List<RelatedRegion> getRegions() {
        return this.mRegions;
    }

    /**
     * shopUrl
     */
    public String getShopUrl() {
        return this.mShopUrl;
    }

    /**
     * texts
     */
    @Override
    public Texts getTexts() {
        return this.mTexts;
    }

    /**
     * isWinter
     */
    @JsonProperty("isWinter")
    @Override
    public boolean isWinter() {
        return mIsWinter;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // With this as a Literature, the handle method most specific to Literature is chosen at
        // compile time.
        action.handle(this);
    }

    @Override
    public LiteratureSnippet asSnippet() {
        // The result comes from the snippet's builder seeded with this entry, so it is a
        // LiteratureSnippet and not a Literature.
        return new LiteratureSnippet.Builder(this).build();
    }

    @Override
    public Literature.Builder newBuilder() {
        // A Builder pre-filled from this entry; building from it creates a new instance and leaves
        // this one unchanged.
        return new Literature.Builder(this);
    }

    public static Literature.Builder builder() {
        return new Literature.Builder();
    }

}
