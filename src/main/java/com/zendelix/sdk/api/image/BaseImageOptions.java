/*
 * Holds the requested size and alpha flag that image url building reads, and builds them through a
 * self-typed builder whose size presets all reduce to a Size. The builder collects values, and a
 * subclass's build() passes the builder to the protected constructor. The builder's copy
 * constructor lets existing options be changed and built again. Equality covers size and alpha and
 * requires the exact same class.
 */
package com.zendelix.sdk.api.image;

import java.util.Objects;

/**
 * Size and format options shared by all image models.
 */
public abstract class BaseImageOptions {

    /** null lets the loader fit the image to its target. */
    public final Size mSize;
    /**
     * When true, the url built by ImgOAStatic gets alpha=true.
     */
    public final boolean mAlpha;

    protected BaseImageOptions(ImageOptionsBuilder<?, ?> builder) {
        mSize = builder.mSize;
        mAlpha = builder.mAlpha;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() means instances of two different subclasses never equal each other,
        // even when size and alpha match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BaseImageOptions that = (BaseImageOptions) o;
        return mAlpha == that.mAlpha && Objects.equals(mSize, that.mSize);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSize, mAlpha);
    }

    /**
     * A requested image size; 0 for a side means that side is not limited. A cropped size is cut
     * to exactly width x height, otherwise the image keeps its aspect ratio within the bounds.
     */
    public static final class Size {

        private final int mWidth;
        private final int mHeight;
        private final boolean mCrop;

        public Size(int width, int height, boolean crop) {
            // Negative sides are clamped to 0, so Size(-5, 200, false) equals Size(0, 200, false),
            // and both leave the width unlimited.
            mWidth = Math.max(width, 0);
            mHeight = Math.max(height, 0);
            mCrop = crop;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public boolean isCrop() {
            return mCrop;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Size)) {
                return false;
            }
            Size size = (Size) o;
            return mWidth == size.mWidth && mHeight == size.mHeight && mCrop == size.mCrop;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mWidth, mHeight, mCrop);
        }
    }

    /**
     * B is the concrete builder type, so self() lets every chained setter return that type instead
     * of this base type.
     */
    public abstract static class ImageOptionsBuilder<B extends ImageOptionsBuilder<B, T>, T extends BaseImageOptions> {

        private Size mSize;
        private boolean mAlpha;

        protected ImageOptionsBuilder() {
        }

        /**
         * Starts from the values of existing options, so a caller can change one setting and build
         * again.
         */
        protected ImageOptionsBuilder(BaseImageOptions options) {
            mSize = options.mSize;
            mAlpha = options.mAlpha;
        }

        public B size(Size size) {
            mSize = size;
            return self();
        }

        public B crop(int width, int height) {
            return size(new Size(width, height, true));
        }

        public B maintainAspect(int width, int height) {
            return size(new Size(width, height, false));
        }

        public B icon() {
            return maintainAspect(96, 96);
        }

        public B smallSquare() {
            return crop(150, 150);
        }

        public B mediumSquare() {
            return crop(400, 400);
        }

        public B max() {
            return maintainAspect(1920, 1920);
        }

        /**
         * A size of 0 by 0 limits neither side, so ImgOAStatic adds no w, h or crop parameter.
         */
        public B original() {
            return maintainAspect(0, 0);
        }

        public B alpha(boolean alpha) {
            mAlpha = alpha;
            return self();
        }

        public abstract B self();

        public abstract T build();
    }
}
