/*
 * Immutable share-link model that carries a url, a short url, an image url, a list of image
 * options and a selected image id. It is created through its nested Builder, which Jackson also
 * uses for deserialization by calling the JsonProperty setters. build() hands the builder to the
 * private constructor, which copies each field. newBuilder() seeds a fresh builder from an
 * instance, so a changed copy can be built. The image option list is passed through
 * CollectionUtils.safeCopy on both of those paths, while the strings are assigned directly.
 */
package com.zendelix.sdk.objects.community.share;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A ShareableImage holds the urls of a share link together with its image options.
 */
@JsonDeserialize(builder = ShareableImage.Builder.class)
public class ShareableImage extends IdObject implements Validatable {

    /**
     * Image size names. Each constant carries the same string in its JsonProperty annotation and
     * in mRawValue, so JSON and code that reads mRawValue use one spelling.
     */
    public enum Size {
        @JsonProperty("square")
        SQUARE("square"),
        @JsonProperty("portrait")
        PORTRAIT("portrait"),
        @JsonProperty("portraitLarge")
        PORTRAIT_LARGE("portraitLarge"),
        @JsonProperty("landscape")
        LANDSCAPE("landscape"),
        @JsonProperty("landscapeSmall")
        LANDSCAPE_SMALL("landscapeSmall"),
        @JsonProperty("landscapeLarge")
        LANDSCAPE_LARGE("landscapeLarge");

        /**
         * Wire-format string of the constant, identical to its JsonProperty name, for example
         * "portraitLarge" for PORTRAIT_LARGE.
         */
        public final String mRawValue;

        Size(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final String mUrl;
    private final String mShortUrl;
    private final String mImageUrl;
    /**
     * Must be non-null for isValid to pass, though an empty list is accepted.
     */
    private final List<String> mImageOptions;
    /**
     * Optional; isValid does not check it.
     */
    private final String mSelectedImageId;

    /**
     * Mutable counterpart with the same fields. Setters return self() so calls chain, as in
     * builder().url(u).imageUrl(i).imageOptions(list).build().
     */
    public static final class Builder extends IdObject.BaseBuilder<Builder, ShareableImage> {
        private String mUrl;
        private String mShortUrl;
        private String mImageUrl;
        private List<String> mImageOptions;
        private String mSelectedImageId;

        public Builder() {}

        /**
         * Creates a new builder from an existing ShareableImage.
         *
         * @param sample The ShareableImage object to build upon
         */
        public Builder(ShareableImage sample) {
            super(sample);

            mUrl = sample.mUrl;
            mShortUrl = sample.mShortUrl;
            mImageUrl = sample.mImageUrl;
            // Unlike the strings, the list goes through safeCopy instead of being assigned as the
            // same reference.
            mImageOptions = CollectionUtils.safeCopy(sample.mImageOptions);
            mSelectedImageId = sample.mSelectedImageId;
        }

        @JsonProperty("url")
        public Builder url(String url) {
            mUrl = url;
            return self();
        }

        @JsonProperty("shortUrl")
        public Builder shortUrl(String shortUrl) {
            mShortUrl = shortUrl;
            return self();
        }

        @JsonProperty("imageUrl")
        public Builder imageUrl(String imageUrl) {
            mImageUrl = imageUrl;
            return self();
        }

        @JsonProperty("imageOptions")
        public Builder imageOptions(List<String> imageOptions) {
            // Stores the caller's list as given; safeCopy is applied later, when build() runs the
            // constructor.
            mImageOptions = imageOptions;
            return self();
        }

        @JsonProperty("selectedImageId")
        public Builder selectedImageId(String selectedImageId) {
            mSelectedImageId = selectedImageId;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public ShareableImage build() {
            return new ShareableImage(this);
        }
    }

    /**
     * @return A new Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    private ShareableImage(Builder builder) {
        super(builder);

        mUrl = builder.mUrl;
        mShortUrl = builder.mShortUrl;
        mImageUrl = builder.mImageUrl;
        // safeCopy runs on every build, so the builder's list field is never assigned to the
        // instance directly.
        mImageOptions = CollectionUtils.safeCopy(builder.mImageOptions);
        mSelectedImageId = builder.mSelectedImageId;
    }

    public List<String> getImageOptions() {
        return mImageOptions;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getSelectedImageId() {
        return mSelectedImageId;
    }

    public String getShortUrl() {
        return mShortUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean isValid() {
        // Adds url, imageUrl and imageOptions to the inherited check; shortUrl and selectedImageId
        // may be null.
        return super.isValid() && mUrl != null && mImageUrl != null && mImageOptions != null;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

}
