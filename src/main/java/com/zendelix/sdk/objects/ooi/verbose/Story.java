/*
 * Immutable detailed story that extends StorySnippet with images, texts, coordinates, regions and
 * a winter flag. It also holds entries typed as IdObject and a list of page widget content
 * elements, together with its Builder. Jackson fills the Builder through its @JsonProperty setters
 * and calls build(), which hands the builder to the private constructor; that constructor is the
 * only way to create an instance. newBuilder() loads a story back into an editable Builder, and
 * asSnippet() produces the summary type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.project.PageWidgetItem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A detailed story object with texts, images, coordinates, regions, related oois and content elements.
 */
@JsonDeserialize(builder = Story.Builder.class)
public class Story extends StorySnippet implements OoiDetailed {

    /**
     * Content of the story as page widget items, set from the contentElements JSON key.
     */
    private final List<PageWidgetItem> mContentElements;

    private final List<CoordinatesItem> mCoordinates;
    private final List<Image> mImages;
    private final boolean mIsWinter;
    /**
     * Entries from the oois JSON key, each typed as IdObject.
     */
    private final List<IdObject> mOois;
    private final List<RelatedRegion> mRegions;
    private final Texts mTexts;

    /**
     * Private, so instances come only from Builder.build(). Every list passes through
     * CollectionUtils.safeCopy, while mTexts and mIsWinter are taken as they are.
     */
    private Story(final Builder builder) {
        super(builder);

        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mTexts = builder.mTexts;
        this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        this.mRegions = CollectionUtils.safeCopy(builder.mRegions);
        this.mIsWinter = builder.mIsWinter;
        this.mOois = CollectionUtils.safeCopy(builder.mOois);
        this.mContentElements = CollectionUtils.safeCopy(builder.mContentElements);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Passing this with static type Story lets overload resolution on handle choose by the
     * concrete class.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    public List<PageWidgetItem> getContentElements() {
        return mContentElements;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    public List<IdObject> getOois() {
        return mOois;
    }

    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * The key is named explicitly because Jackson would otherwise derive the property name winter
     * from this is-prefixed boolean getter.
     */
    @JsonProperty("isWinter")
    @Override
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * Returns a new object built by StorySnippet.Builder from this story, typed as the summary
     * class.
     */
    @Override
    public StorySnippet asSnippet() {
        return new StorySnippet.Builder(this).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder for {@link Story}.
     */
    public static final class Builder extends StoryBaseBuilder<Builder, Story> implements OoiDetailedBuilder<Builder, Story> {

        private List<PageWidgetItem> mContentElements;
        private List<CoordinatesItem> mCoordinates;
        /**
         * Starts as an empty list, so addImage and removeImage on a fresh builder have a list to
         * work on.
         */
        private List<Image> mImages = new ArrayList<>();
        private boolean mIsWinter;
        private List<IdObject> mOois;
        private List<RelatedRegion> mRegions;
        private Texts mTexts;

        public Builder() {
            type(OoiType.STORY);
        }

        /**
         * Reads each detailed field from the story after super(story) has handled the snippet
         * part. This mirrors the private constructor in reverse.
         */
        public Builder(Story story) {
            super(story);

            this.mImages = CollectionUtils.safeCopy(story.mImages);
            this.mTexts = story.mTexts;
            this.mCoordinates = CollectionUtils.safeCopy(story.mCoordinates);
            this.mRegions = CollectionUtils.safeCopy(story.mRegions);
            this.mIsWinter = story.mIsWinter;
            this.mOois = CollectionUtils.safeCopy(story.mOois);
            this.mContentElements = CollectionUtils.safeCopy(story.mContentElements);
        }

        @JsonProperty("contentElements")
        public Builder contentElements(List<PageWidgetItem> contentElements) {
            this.mContentElements = contentElements;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            this.mCoordinates = coordinates;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            this.mImages = images;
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
         * Adds to the list held in mImages, which a fresh builder creates up front, by passing it
         * with the priority flag to OoiUtils.addImage.
         */
        @Override
        public Builder addImage(Image image, boolean highPriority) {
            OoiUtils.addImage(this.mImages, image, highPriority);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(this.mImages, image);
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            this.mIsWinter = isWinter;
            return this;
        }

        /**
         * Stores the oois list as given; it goes through CollectionUtils.safeCopy only when
         * build() runs the constructor.
         */
        @JsonProperty("oois")
        public Builder oois(List<IdObject> oois) {
            this.mOois = oois;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            this.mRegions = regions;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            this.mTexts = texts;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Jackson calls this by its default name once every JSON property has been applied.
         */
        @Override
        public Story build() {
            return new Story(this);
        }

    }

}
