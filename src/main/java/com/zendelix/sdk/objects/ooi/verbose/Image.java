package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed image object. Image has no images and no winter flag; both getters return fixed values,
 * and the builder setters for them ignore their input.
 */
@JsonDeserialize(builder = Image.Builder.class)
public class Image extends ImageSnippet implements OoiDetailed {

    /**
     * The texts for this object.
     */
    @Nullable
    private final Texts mTexts;

    /**
     * List of geographic locations in OOI format.
     */
    @NotNull
    private final List<CoordinatesItem> mCoordinates;

    /**
     * Download url of the image
     */
    @NotNull
    private final String mDownloadUrl;

    // Images carry no images of their own.
    @JsonIgnore
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    // Images have no winter variant.
    @JsonIgnore
    public boolean isWinter() {
        return false;
    }

    /**
     * The texts for this object.
     */
    @Nullable
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * List of geographic locations in OOI format.
     */
    @NotNull
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * Download url of the image
     */
    @NotNull
    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    private Image(Builder builder) {
        super(builder);

        mTexts = builder.mTexts;

        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);

        // Copied unchecked, so this can be null if downloadUrl() was never called, for example
        // when the builder was made from a snippet.
        mDownloadUrl = builder.mDownloadUrl;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Drops the texts, coordinates and download URL and keeps only what ImageSnippet carries.
     */
    @Override
    public ImageSnippet asSnippet() {
        return new ImageSnippet.Builder(this).build();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    public static final class Builder extends ImageBaseBuilder<Builder, Image> implements OoiDetailedBuilder<Builder, Image> {

        @Nullable
        private Texts mTexts;

        @Nullable
        private List<CoordinatesItem> mCoordinates;

        @NotNull
        private String mDownloadUrl;

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Fixes the type to IMAGE. The download URL stays null until downloadUrl() is called.
         */
        public Builder() {
            type(OoiType.IMAGE);
        }

        public Builder(Image source) {
            super(source);

            mTexts = source.getTexts();

            mCoordinates = CollectionUtils.safeCopy(source.getCoordinates());

            mDownloadUrl = source.getDownloadUrl();
        }

        /**
         * Takes only the snippet fields; texts, coordinates and download URL stay unset.
         */
        public Builder(ImageSnippet snippet) {
            super(snippet);
        }

        /**
         * The texts for this object.
         *
         * @param texts The texts for this object.
         */
        @JsonProperty("texts")
        public Builder texts(@Nullable Texts texts) {
            mTexts = texts;
            return this;
        }

        /**
         * List of geographic locations in OOI format.
         *
         * @param coordinates List of geographic locations in OOI format.
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(@Nullable List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        /**
         * Download url of the image
         *
         * @param downloadUrl Download url of the image
         */
        @JsonProperty("downloadUrl")
        public Builder downloadUrl(@NotNull String downloadUrl) {
            mDownloadUrl = downloadUrl;
            return this;
        }

	    // This type does not support/need these:

	    // not supported
        @JsonProperty("images")
        public Builder images(@Nullable List<Image> images) {
	        System.err.println("This type does not support the images property");
	        return this;
        }

        // not supported
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
	        System.err.println("This type does not support the isWinter property");
	        return this;
        }

	    // not supported
        public Builder removeImage(@NotNull Image image) {
	        System.err.println("This type does not support the images property");
	        return this;
        }

	    // not supported
        public Builder addImage(@NotNull Image image) {
		    return addImage(image, true);
        }

	    // not supported
        public Builder addImage(@NotNull Image image, boolean replaceIfNeeded) {
	        System.err.println("This type does not support the images property");
	        return this;
        }

        public Image build() {
            return new Image(this);
        }
    }

}
