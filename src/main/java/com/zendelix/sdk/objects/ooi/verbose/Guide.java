/*
 * Holds the full detail of a guide on top of the snippet fields it inherits: images, texts,
 * coordinates, a GeoJSON geometry, page contents, highlights and a top-ten list. Every field is
 * final and set once from the nested Builder, which Jackson also uses to deserialize a guide,
 * matching JSON keys to the builder's annotated setters. newBuilder seeds a builder from an
 * existing guide so an edited copy can be built, and asSnippet reduces the guide to a
 * GuideSnippet.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose (detailed) {@link Guide} implementation.
 *
 * @see GuideSnippet
 */
@SuppressWarnings("unused")
@JsonDeserialize(builder = Guide.Builder.class)
public class Guide
        extends GuideSnippet
        implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;

    private final GeoJsonGeometry<?> mGeoJson;
    private final List<PageContent> mPageContents;
    private final List<IdObject> mHighlights;
    private final List<IdObject> mTop10;

    /**
     * Private, so every instance comes from Builder.build. super(builder) fills the inherited
     * snippet fields first. Lists pass through CollectionUtils.safeCopy, while mTexts and mGeoJson
     * keep the builder's references.
     */
    private Guide(Builder builder) {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mGeoJson = builder.mGeoJson;
        mHighlights = CollectionUtils.safeCopy(builder.mHighlights);
        mPageContents = CollectionUtils.safeCopy(builder.mPageContents);
        mTop10 = CollectionUtils.safeCopy(builder.mTop10);
    }

    @Override
    public void apply(OoiDetailedAction handler) {
        // Double dispatch: the handler receives this object typed as Guide, so it can work with
        // guide-specific details without a cast.
        handler.handle(this);
    }

    @Override
    public Builder newBuilder() {
        // The returned builder starts with all of this guide's values, so changing one field and
        // calling build yields a separate Guide.
        return new Builder(this);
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

    public GeoJsonGeometry<?> getGeoJson() {
        return mGeoJson;
    }

    public List<PageContent> getPageContents() {
        return mPageContents;
    }

    public List<IdObject> getHighlights() {
        return mHighlights;
    }

    public List<IdObject> getTop10() {
        return mTop10;
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        // Always false for a guide. The builder's matching setter ignores its argument, so an
        // isWinter value in JSON never changes this.
        return false;
    }

    @Override
    public GuideSnippet asSnippet() {
        // Builds a separate GuideSnippet from this guide through the snippet's copy builder, so
        // the result is of the snippet type rather than a Guide.
        return (new GuideSnippet.Builder(this)).build();
    }

    public static final class Builder
            extends GuidePageBaseBuilder<Builder, Guide>
            implements OoiDetailedBuilder<Builder, Guide> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;

        private GeoJsonGeometry<?> mGeoJson;
        private List<IdObject> mHighlights;
        private List<PageContent> mPageContents;
        private List<IdObject> mTop10;

        /**
         * Used by builder() and by Jackson. It sets the type to GUIDE and starts with an empty
         * image list, so addImage has a list to work on before images is called. The other lists
         * stay null until they are set.
         */
        public Builder() {
            type(OoiType.GUIDE);
            mImages = new ArrayList<>();
        }

        public Builder(Guide source) {
            // super(source) carries over the inherited snippet state. The assignments below mirror
            // the Guide constructor.
            super(source);

            mImages = CollectionUtils.safeCopy(source.mImages);
            mTexts = source.mTexts;
            mCoordinates = CollectionUtils.safeCopy(source.mCoordinates);
            mGeoJson = source.mGeoJson;
            mHighlights = CollectionUtils.safeCopy(source.mHighlights);
            mPageContents = CollectionUtils.safeCopy(source.mPageContents);
            mTop10 = CollectionUtils.safeCopy(source.mTop10);
        }

        @Override
        public Guide build() {
            return new Guide(this);
        }

        @Override
        public Builder self() {
            return this;
        }

        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images) {
            // Stores the given list itself, so later addImage or removeImage calls act on that
            // same list object.
            mImages = images;
            return this;
        }

        @Override
        public Builder addImage(Image image, boolean atEnd) {
            // atEnd tells OoiUtils where to place the image; the one-argument overload passes
            // true.
            OoiUtils.addImage(mImages, image, atEnd);
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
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

        @JsonProperty("geoJson")
        public Builder geoJson(GeoJsonGeometry<?> geoJson) {
            mGeoJson = geoJson;
            return this;
        }

        @JsonProperty("pageContents")
        public Builder pageContents(List<PageContent> pageContents) {
            mPageContents = pageContents;
            return this;
        }

        @JsonProperty("highlights")
        public Builder highlights(List<IdObject> highlights) {
            mHighlights = highlights;
            return this;
        }

        @JsonProperty("top10")
        public Builder top10(List<IdObject> top10) {
            mTop10 = top10;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean winter) {
            // Writes a notice to standard error and leaves the builder unchanged, since a built
            // guide always reports false.
            System.err.println("This type does not support the isWinter property");
            return this;
        }
    }

    public static Builder builder() {
        // Same as new Builder(), with the type already set to GUIDE.
        return new Builder();
    }
}
