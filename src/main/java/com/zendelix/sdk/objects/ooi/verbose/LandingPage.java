/*
 * Defines the immutable detailed landing page, created through its nested Builder, which also
 * serves as the Jackson deserialization builder. JSON fields reach the @JsonProperty setters, and
 * build() hands the Builder to a private constructor that stores them in final fields. On top of
 * the fields the landing-page snippet base builder handles, it holds images, texts and page
 * contents. newBuilder() copies a page back into a Builder for edits, and asSnippet() produces the
 * lighter snippet form. The interfaces also require coordinates and a winter flag, which this type
 * accepts but ignores.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose landing page
 * <pre>Instances of this class are generated via {@link Builder}.</pre>
 */
@SuppressWarnings("JavadocError")
@JsonDeserialize(builder = LandingPage.Builder.class)
public class LandingPage extends LandingPageSnippet implements OoiDetailed {

    /**
     * Self-typed builder: the type arguments name this Builder and LandingPage, so the chained
     * calls and build() keep the concrete types.
     */
    public static final class Builder extends LandingPageSnippet.LandingPageBaseBuilder<Builder, LandingPage> implements OoiDetailedBuilder<Builder, LandingPage> {

        private List<Image> mImages;

        private Texts mTexts;

        private List<PageContent> mPageContents;

        public Builder() {
            // The no-argument path sets the LANDING_PAGE type and creates an empty, growable image
            // list, which addImage and removeImage need when images() is never called.
            type(OoiType.LANDING_PAGE);
            mImages = new ArrayList<>();
        }

        public Builder(LandingPage landingPage) {
            // Inherited fields are taken over by super(landingPage), and type() is not called
            // again; Texts is shared by reference, and the lists go through
            // CollectionUtils.safeCopy.
            super(landingPage);
            this.mImages = CollectionUtils.safeCopy(landingPage.mImages);
            this.mTexts = landingPage.mTexts;
            this.mPageContents = CollectionUtils.safeCopy(landingPage.mPageContents);
        }

        /**
         * images
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // Stores the list reference supplied; it is passed through safeCopy only when the page
            // is constructed.
            this.mImages = images;
            return this;
        }

        /**
         * pageContents
         */
        @JsonProperty("pageContents")
        public Builder pageContents(List<PageContent> pageContents) {
            this.mPageContents = pageContents;
            return this;
        }

        @Override
        public Builder self() {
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

        /**
         * This type does not support the <strong>coordinates</strong> property.
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(java.util.List<com.zendelix.sdk.objects.ooi.CoordinatesItem> coordinates) {
            // Coordinates are unsupported for landing pages: the argument is ignored and only a
            // message is printed to standard error, so deserialization of such JSON does not stop;
            // getCoordinates() gives null.
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        /**
         * This type does not support the <strong>isWinter</strong> property.
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // The winter flag is likewise ignored with a printed message, and isWinter() on the
            // page returns false.
            System.err.println("This type does not support the isWinter property");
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
            // Single-argument form that delegates with withDefaultVariantsOnly = true.
            return addImage(image, true);
        }

        @Override
        public LandingPage build() {
            return new LandingPage(this);
        }
    }

    private final List<Image> mImages;

    private final Texts mTexts;

    private final List<PageContent> mPageContents;

    private LandingPage(Builder builder) {
        super(builder);
        // The builder's own fields are left unchanged here, so build() can be called again; Texts
        // is the same object in the builder and the page.
        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mTexts = builder.mTexts;
        this.mPageContents = CollectionUtils.safeCopy(builder.mPageContents);
    }

    /**
     * images
     */
    @Override
    public List<Image> getImages() {
        return this.mImages;
    }

    /**
     * pageContents
     */
    public List<PageContent> getPageContents() {
        return this.mPageContents;
    }

    /**
     * texts
     */
    @Override
    public Texts getTexts() {
        return this.mTexts;
    }

    /**
     * This method is not supported by the type <strong>LandingPage</strong>.
     */
    @Override
    public java.util.List<com.zendelix.sdk.objects.ooi.CoordinatesItem> getCoordinates() {
        return null;
    }

    /**
     * This method is not supported by the type <strong>LandingPage</strong>.
     */
    @JsonProperty("isWinter")
    @Override
    public boolean isWinter() {
        return false;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // The compile-time type LandingPage picks the handle method most specific to this class in
        // the action.
        action.handle(this);
    }

    @Override
    public LandingPageSnippet asSnippet() {
        // Built through the snippet's own builder, so the result is a LandingPageSnippet, not this
        // detailed type.
        return new LandingPageSnippet.Builder(this).build();
    }

    @Override
    public LandingPage.Builder newBuilder() {
        // Starts a Builder filled from this page; building from it makes a new page and leaves
        // this one unchanged.
        return new LandingPage.Builder(this);
    }

    public static LandingPage.Builder builder() {
        return new LandingPage.Builder();
    }

}
