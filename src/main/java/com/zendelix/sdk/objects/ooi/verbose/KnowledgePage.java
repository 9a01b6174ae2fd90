/*
 * Builds the immutable detailed knowledge page. It is made only through the nested Builder, which
 * Jackson also uses for deserialization: Jackson creates a Builder, feeds each JSON field to the
 * matching @JsonProperty setter, then calls build(). The Builder adds images, texts and page
 * contents to the fields the snippet base builder handles, and the private constructor moves them
 * into final fields. newBuilder() runs the path the other way by seeding a Builder from an
 * existing page, and asSnippet() reduces the page to the snippet type. Coordinates and the winter
 * flag are part of the shared interfaces, but this type ignores them.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose knowledge page
 * <pre>Instances of this class are generated via {@link Builder}.</pre>
 */
@SuppressWarnings("JavadocError")
@JsonDeserialize(builder = KnowledgePage.Builder.class)
public class KnowledgePage extends KnowledgePageSnippet implements OoiDetailed {

    /**
     * Builder and KnowledgePage are the type arguments of both the base builder and
     * OoiDetailedBuilder, so self(), the setters and build() return these concrete types rather
     * than the base ones.
     */
    public static final class Builder extends KnowledgePageSnippet.KnowledgePageBaseBuilder<Builder, KnowledgePage> implements OoiDetailedBuilder<Builder, KnowledgePage> {

        private List<Image> mImages;

        private Texts mTexts;

        private List<PageContent> mPageContents;

        public Builder() {
            // Only this constructor sets the object type and starts with an empty ArrayList for
            // images, so addImage and removeImage have a list to work on before any images() call.
            type(OoiType.KNOWLEDGE_PAGE);
            mImages = new ArrayList<>();
        }

        public Builder(KnowledgePage knowledgePage) {
            // The copy constructor does not call type(); inherited fields come through
            // super(knowledgePage). Texts is taken by reference, while both lists go through
            // CollectionUtils.safeCopy.
            super(knowledgePage);
            this.mImages = CollectionUtils.safeCopy(knowledgePage.mImages);
            this.mTexts = knowledgePage.mTexts;
            this.mPageContents = CollectionUtils.safeCopy(knowledgePage.mPageContents);
        }

        /**
         * images
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // Keeps the caller's list reference. It reaches the built page only through safeCopy
            // in the private constructor.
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
            // Coordinates are not supported here: the value is discarded and only a warning goes
            // to standard error, so JSON carrying coordinates still deserializes, and
            // getCoordinates() returns null regardless.
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        /**
         * This type does not support the <strong>isWinter</strong> property.
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // The winter flag is discarded in the same way, with a warning; isWinter() on the
            // built page returns false whatever was passed.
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
            // Convenience form that calls the two-argument addImage with withDefaultVariantsOnly
            // set to true.
            return addImage(image, true);
        }

        @Override
        public KnowledgePage build() {
            return new KnowledgePage(this);
        }
    }

    private final List<Image> mImages;

    private final Texts mTexts;

    private final List<PageContent> mPageContents;

    private KnowledgePage(Builder builder) {
        super(builder);
        // The builder keeps its own fields after build(), so one builder can produce several
        // pages; Texts ends up shared between the builder and each page.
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
     * This method is not supported by the type <strong>KnowledgePage</strong>.
     */
    @Override
    public java.util.List<com.zendelix.sdk.objects.ooi.CoordinatesItem> getCoordinates() {
        return null;
    }

    /**
     * This method is not supported by the type <strong>KnowledgePage</strong>.
     */
    @JsonProperty("isWinter")
    @Override
    public boolean isWinter() {
        return false;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Double dispatch: because the argument's static type is KnowledgePage, the compiler
        // selects the most specific handle method the action declares for this class.
        action.handle(this);
    }

    @Override
    public KnowledgePageSnippet asSnippet() {
        // The snippet builder is seeded from this page, so the result is a KnowledgePageSnippet
        // rather than this detailed class.
        return new KnowledgePageSnippet.Builder(this).build();
    }

    @Override
    public KnowledgePage.Builder newBuilder() {
        // Returns a Builder pre-filled from this page; changing it and calling build() yields a
        // new page and leaves this one as it is.
        return new KnowledgePage.Builder(this);
    }

    public static KnowledgePage.Builder builder() {
        return new KnowledgePage.Builder();
    }

}
