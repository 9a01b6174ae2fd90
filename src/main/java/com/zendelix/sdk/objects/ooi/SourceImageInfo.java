/*
 * Holds an image's width, height and label set as read-only values. Instances come only from the
 * nested Builder, which is reached in one of three ways: directly, through newBuilder() to start
 * from an existing instance, or through Jackson. Jackson fills the builder through its
 * @JsonProperty setters and then calls build(). The label set is passed through
 * CollectionUtils.safeCopy both when an instance is built and when it is copied back into a
 * builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Metadata of a source image.
 */
@JsonDeserialize(builder = SourceImageInfo.Builder.class)
public class SourceImageInfo {

    /**
     * Width and height are primitives, so they read 0 when the builder never receives a value, for
     * example when the JSON leaves the field out.
     */
    private final int mWidth;

    private final int mHeight;

    private final Set<Label> mLabels;

    private SourceImageInfo(Builder builder) {
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    /**
     * The width of the image.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * The height of the image.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Labels of the image.
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private int mWidth;

        private int mHeight;

        private Set<Label> mLabels;

        public Builder() {}

        public Builder(SourceImageInfo sourceImageInfo) {
            mWidth = sourceImageInfo.mWidth;
            mHeight = sourceImageInfo.mHeight;
            mLabels = CollectionUtils.safeCopy(sourceImageInfo.mLabels);
        }

        @JsonProperty("width")
        public Builder width(int width) {
            mWidth = width;
            return this;
        }

        @JsonProperty("height")
        public Builder height(int height) {
            mHeight = height;
            return this;
        }

        @JsonProperty("labels")
        @SuppressWarnings("UnusedReturnValue")
        public Builder labels(Set<Label> labels) {
            // The caller's set is stored as given here; it only goes through safeCopy when build()
            // runs.
            mLabels = labels;
            return this;
        }

        public SourceImageInfo build() {
            return new SourceImageInfo(this);
        }

    }

}
