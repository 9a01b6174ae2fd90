package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * CustomPage (verbose)
 */
@JsonDeserialize(builder = CustomPage.Builder.class)
public class CustomPage extends CustomPageSnippet implements OoiDetailed
{
    /**
     * Images and page contents are copied through CollectionUtils.safeCopy at build time, so later
     * changes to the builder's lists do not reach a built page.
     */
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<PageContent> mPageContents;

    private CustomPage(Builder builder)
    {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mPageContents = CollectionUtils.safeCopy(builder.mPageContents);
    }

    /**
     * Builder for the verbose custom page. Setters for coordinates and isWinter only print a
     * warning and keep no value, so this type never carries them.
     */
    public static final class Builder extends CustomPageBaseBuilder<Builder, CustomPage> implements OoiDetailedBuilder<Builder, CustomPage>
    {
        private List<Image> mImages;
        private Texts mTexts;
        private List<PageContent> mPageContents;

        public Builder()
        {
            // The type is fixed here so every page built from a fresh builder is tagged
            // CUSTOM_PAGE.
            type(OoiType.CUSTOM_PAGE);

            // Starts with an empty list so addImage and removeImage have a list to work on; texts
            // and page contents stay null until set.
            mImages = new ArrayList<>();
        }

        public Builder(CustomPage source)
        {
            super(source);

            // Copies the source lists so the new builder can be edited without touching the
            // original page.
            mImages = CollectionUtils.safeCopy(source.mImages);
            mTexts = source.mTexts;
            mPageContents = CollectionUtils.safeCopy(source.mPageContents);
        }

        /**
         * Removes the given image from the image list of this builder.
         *
         * @param image the image to be removed
         * @return this builder
         * @see OoiUtils#removeImage(List, Image)
         */
        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(mImages, image);

            return self();
        }

        /**
         * Adds the given image uniquely, same as {@code addImage(image, true)}.
         *
         * @param image the image to be added
         * @return this builder
         * @see #addImage(Image, boolean)
         */
        @Override
        public Builder addImage(Image image)
        {
            return addImage(image, true);
        }

        /**
         * Adds the given image to the image list of this builder.
         *
         * @param image   the image to be added
         * @param unique  passed on to {@link OoiUtils#addImage(List, Image, boolean)}
         * @return this builder
         * @see OoiUtils#addImage(List, Image, boolean)
         */
        @Override
        public Builder addImage(Image image, boolean unique)
        {
            OoiUtils.addImage(mImages, image, unique);

            return self();
        }

        /*
         * Shadow setters.
         */

        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images)
        {
            // Replaces the list as given, with no copy, so addImage then changes the caller's
            // list. A null here makes later addImage and removeImage calls hand null to OoiUtils.
            mImages = images;

            return self();
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts texts)
        {
            mTexts = texts;

            return self();
        }

        @JsonProperty("coordinates")
        @Override
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            // Deliberately a no-op: the value is dropped, so JSON input with coordinates still
            // deserializes.
            System.err.println("This type does not support the coordinates property");

            return self();
        }

        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean winter)
        {
            // The flag is ignored, and isWinter() always returns false for this type.
            System.err.println("This type does not support the isWinter property");

            return self();
        }

        @JsonProperty("pageContents")
        public Builder pageContents(List<PageContent> pageContents)
        {
            mPageContents = pageContents;

            return self();
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public CustomPage build()
        {
            return new CustomPage(this);
        }
    }

    //
    // Builders
    //

    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    //
    // Getters
    //

    /**
     * @return the list of images
     */
    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * @return the texts object
     */
    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        // Coordinates are never stored for custom pages, so callers must handle null here.
        return null;
    }

    public List<PageContent> getPageContents()
    {
        return mPageContents;
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        return false;
    }

    //
    // Snippet
    //

    @Override
    public CustomPageSnippet asSnippet()
    {
        // Builds the snippet from this object, so only the fields the snippet builder reads are
        // kept.
        return new CustomPageSnippet.Builder(this).build();
    }

    //
    // Apply Action
    //

    /**
     * Applies an action to this object.
     *
     * @param action the {@link OoiDetailedAction} to apply
     */
    @Override
    public void apply(OoiDetailedAction action)
    {
        action.handle(this);
    }
}
