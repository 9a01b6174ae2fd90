package com.zendelix.sdk;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.modules.ImageModule;
import com.zendelix.sdk.objects.IdObject;

import java.util.Objects;

/**
 * Image helpers specifically for DTP's imaging engine.
 *
 * @see ImageModule
 */
public class DtpImage extends BaseImageOptions {

    public final String mId;
    public final boolean mDarkMode;

    /**
     * Reads the builder through the static getters, so the builder's fields can stay private.
     */
    public DtpImage(Builder builder) {
        super(builder);
        mId = Builder.getId(builder);
        mDarkMode = Builder.getDarkMode(builder);
    }

    /**
     * Creates a builder for the given image id.
     *
     * @param dtpImageId the DTP image id
     * @return a new builder
     */
    public static Builder builder(String dtpImageId) {
        return new Builder(dtpImageId);
    }

    /**
     * Creates the URL for this resource.
     *
     * @param imageModule image helper
     * @return absolute URL or null
     */
    public String createUrl(ImageModule imageModule) {
        return mId == null ? null : imageModule.getDtpImageUrl(mDarkMode ? mId + "_dark" : mId, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Compares the inherited image options first, so two images with the same id but different
        // options are not equal.
        if (!super.equals(o)) {
            return false;
        }
        DtpImage dtpImage = (DtpImage) o;
        return Objects.equals(mId, dtpImage.mId)
               && Objects.equals(mDarkMode, dtpImage.mDarkMode);
    }

    @Override
    public int hashCode() {
        // Equal objects still give equal hashes because mId is part of equals. mDarkMode is not
        // hashed, so light and dark variants of one id fall into the same bucket.
        int result = super.hashCode();
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        return result;
    }

    /**
     * Copies id, dark mode and the inherited options, so a changed copy leaves this instance as it
     * is.
     */
    public Builder newBuilder() {
        return new DtpImage.Builder(this);
    }

    /**
     * A null object gives a builder with a null id, and its image's URL is then null.
     */
    public static Builder builder(IdObject object) {
        return new DtpImage.Builder(object);
    }

    public static class Builder extends ImageOptionsBuilder<Builder, DtpImage> {

        private String mId;
        private boolean mDarkMode;

        /**
         * Copy constructor used by newBuilder().
         */
        public Builder(DtpImage dtpImage) {
            super(dtpImage);
            mId = dtpImage.mId;
            mDarkMode = dtpImage.mDarkMode;
        }

        public static boolean getDarkMode(Builder builder) {
            return builder.mDarkMode;
        }

        /**
         * Appends {@code _dark} to the image id when the URL is created.
         *
         * @param darkMode flag
         * @return builder for chaining
         */
        public Builder darkMode(boolean darkMode) {
            mDarkMode = darkMode;
            return this;
        }

        public static String getId(Builder builder) {
            return builder.mId;
        }

        public Builder id(String id) {
            this.mId = id;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        public Builder(String id) {
            this.mId = id;
        }

        /**
         * Null-tolerant: a missing object yields a null id rather than an exception.
         */
        public Builder(IdObject object) {
            this.mId = object != null ? object.getId() : null;
        }

        @Override
        public DtpImage build() {
            return new DtpImage(this);
        }
    }
}
